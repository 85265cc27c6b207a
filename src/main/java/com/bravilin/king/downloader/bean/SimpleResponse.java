package com.bravilin.king.downloader.bean;

import com.google.gson.JsonElement;

/**
 * The app server's reply envelope {code, msg, data} as the Retrofit services in client/api read
 * it: data stays untyped JSON. Like BaseResponse, only code 200 counts as success.
 */
public class SimpleResponse {
    private int code;
    private String msg;
    private JsonElement data;

    public boolean ok() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public JsonElement getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }
}
