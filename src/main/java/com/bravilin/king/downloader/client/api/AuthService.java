/*
 * Declares Retrofit endpoints for account actions under /king/api, each returning an RxJava
 * Observable of SimpleResponse, so no request is sent until that Observable is subscribed. Each
 * POST method is @FormUrlEncoded and sends its @Field arguments as form fields named by the
 * annotation. The GET methods take no arguments. Retrofit builds the implementation from this
 * interface, so the request shape lives entirely in the annotations.
 */
package com.bravilin.king.downloader.client.api;

import com.bravilin.king.downloader.bean.SimpleResponse;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface AuthService {

    // 登录 & 注册
    @FormUrlEncoded
    @POST("/king/api/phoneReg")
    Observable<SimpleResponse> phoneReg(
            @Field("phone") String phone,
            @Field("pwd") String pwd,
            @Field("authCode") String authCode,
            @Field("pushId") String pushId,
            @Field("from") String from
    );

    /**
     * The smsType argument is sent under the form name type, so renaming the Java parameter leaves
     * the request unchanged, while editing the annotation changes it.
     */
    @FormUrlEncoded
    @POST("/king/api/getSmsCode")
    Observable<SimpleResponse> getSmsCode(
            @Field("phone") String phone,
            @Field("type") String smsType
    );

    /**
     * isCouponValid and updateCouponCode send an identical single coupon field and differ only in
     * path.
     */
    @FormUrlEncoded
    @POST("/king/api/isCouponValid")
    Observable<SimpleResponse> isCouponValid(
            @Field("coupon") String coupon
    );

    @FormUrlEncoded
    @POST("/king/api/updateCouponCode")
    Observable<SimpleResponse> updateCouponCode(
            @Field("coupon") String coupon
    );

    @FormUrlEncoded
    @POST("/king/api/phoneLogin")
    Observable<SimpleResponse> phoneLogin(
            @Field("phone") String phone,
            @Field("pwd") String pwd,
            @Field("pushId") String pushId
    );

    @FormUrlEncoded
    @POST("/king/api/findPwd")
    Observable<SimpleResponse> findPwd(
            @Field("phone") String phone,
            @Field("pwd") String pwd,
            @Field("authCode") String authCode
    );


    @GET("/king/api/logout")
    Observable<SimpleResponse> logout();

    /**
     * With the default encoded=false, Retrofit percent-escapes each field value, so avatar and
     * nickname are passed raw rather than pre-encoded.
     */
    @FormUrlEncoded
    @POST("/king/api/thirdLogin")
    Observable<SimpleResponse> thirdLogin(
            @Field("oid") String oid,
            @Field("avatar") String avatar,
            @Field("nickname") String nickname,
            @Field("pushId") String pushId,
            @Field("sign") String sign,
            @Field("type") String type,
            @Field("from") String from);

    /**
     * Sends pushId alone, the same field that phoneReg, phoneLogin and thirdLogin include with
     * their other arguments.
     */
    @FormUrlEncoded
    @POST("/king/api/receivedPushId")
    Observable<SimpleResponse> receivedPushId(
            @Field("pushId") String pushId
    );

    // ---------------------登录注册-------------------------------------

    @GET("/king/api/getUserConfig")
    Observable<SimpleResponse> getUserConfig();

    @GET("/king/api/getInviterInfo")
    Observable<SimpleResponse> getInviterInfo();
}
