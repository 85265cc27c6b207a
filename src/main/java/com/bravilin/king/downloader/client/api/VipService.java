/*
 * Declares Retrofit endpoints for activation codes, payment orders and upgrades, each returning an
 * Observable of SimpleResponse that sends nothing until subscribed. Every method except
 * listVipGoods is a form POST, and listVipGoods is a GET with no arguments.
 */
package com.bravilin.king.downloader.client.api;

import com.bravilin.king.downloader.bean.SimpleResponse;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface VipService {

    @FormUrlEncoded
    @POST("/king/api/getActivationCodeInfo")
    Observable<SimpleResponse> getActivationCodeInfo(
            @Field("code") String code
    );

    /**
     * payId is a boxed Integer, so passing null makes Retrofit omit the field, whereas vipType in
     * createPayOrder is a primitive int and is always sent.
     */
    @FormUrlEncoded
    @POST("/king/api/payStatus")
    Observable<SimpleResponse> payStatus(
            @Field("payId") Integer payId
    );

    @FormUrlEncoded
    @POST("/king/api/useActivationCode")
    Observable<SimpleResponse> useActivationCode(
            @Field("code") String code
    );

    @FormUrlEncoded
    @POST("/king/api/createPayOrder")
    Observable<SimpleResponse> createPayOrder(
            @Field("vipType") int vipType,
            @Field("payMethod") String payMethod,
            @Field("coupon") String coupon);


    @FormUrlEncoded
    @POST("/king/api/userUpgrade")
    Observable<SimpleResponse> userUpgrade(
            @Field("code") String code,
            @Field("mpName") String mpName
    );

    // 订单
    @GET("/king/api/vipGoods")
    Observable<SimpleResponse> listVipGoods();
}
