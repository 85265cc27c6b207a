/*
 * Declares Retrofit form POST endpoints for link analysis. analysis and analysisWithUploadAttach
 * use the same path and differ only in the extra attachment field, while analysisAuthor adds a
 * paging field on its own path.
 */
package com.bravilin.king.downloader.client.api;

import com.bravilin.king.downloader.bean.SimpleResponse;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 视频解析接口
 */
public interface VideoService {

    @FormUrlEncoded
    @POST("/king/api/analysis")
    Observable<SimpleResponse> analysis(
            @Field("link") String link,
            @Field("sign") String sign);

    @FormUrlEncoded
    @POST("/king/api/analysis")
    Observable<SimpleResponse> analysisWithUploadAttach(
            @Field("link") String link,
            @Field("attachment") String attachment,
            @Field("sign") String sign);

    @FormUrlEncoded
    @POST("/king/api/analysis/author")
    Observable<SimpleResponse> analysisAuthor(
            @Field("link") String link,
            @Field("sign") String sign,
            @Field("paging") String paging);
}
