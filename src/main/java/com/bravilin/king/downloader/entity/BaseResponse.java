/*
 * Server reply wrapper: Gson fills code, msg and data from the JSON keys of the same names, while
 * networkError is only set through the constructors. isSuccess treats code 200 as success.
 */
package com.bravilin.king.downloader.entity;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BaseResponse<D> {
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg;
    @SerializedName("data")
    private D data;
    public final boolean networkError;

    /**
     * Bit 8 of defaultsMask marks networkError as left to its default: mask 8 yields false
     * whatever value is passed, and mask 0 keeps the value given.
     */
    public BaseResponse(int code, String msg, Object data, boolean networkError, int defaultsMask, DefaultConstructorMarker marker) {
        this(code, msg, (D) data, (defaultsMask & 8) != 0 ? false : networkError);
    }

    public BaseResponse(int code, String msg, D data, boolean networkError) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.networkError = networkError;
    }

    public final Object getData() {
        return this.data;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getMsg() {
        return this.msg;
    }

    /**
     * Only code 200 counts; a reply with code 0 or 500 is a failure even when data is present.
     */
    public final boolean isSuccess() {
        return this.code == 200;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BaseResponse)) {
            return false;
        }
        BaseResponse baseResponse = (BaseResponse) obj;
        if (this.code != baseResponse.code) {
            return false;
        }
        if (!Intrinsics.areEqual(this.msg, baseResponse.msg)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.data, baseResponse.data)) {
            return false;
        }
        return this.networkError == baseResponse.networkError;
    }

    /**
     * Combines the four fields by 31: code 200, null msg, null data and networkError true gives
     * ((200·31)·31)·31 + 1 = 5958201.
     */
    public final int hashCode() {
        int hashCode = Integer.hashCode(this.code) * 31;
        hashCode = (hashCode + (this.msg == null ? 0 : this.msg.hashCode())) * 31;
        hashCode = (hashCode + (this.data == null ? 0 : this.data.hashCode())) * 31;
        return hashCode + (this.networkError ? 1 : 0);
    }

    public final String toString() {
        return "BaseResponse(code=" + this.code + ", msg=" + this.msg + ", data=" + this.data + ", networkError=" + this.networkError + ')';
    }
}
