package com.bravilin.king.downloader.api;

import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.bean.AuthContext;
import com.bravilin.king.downloader.client.api.AuthService;
import com.bravilin.king.downloader.client.api.VideoService;
import com.bravilin.king.downloader.client.api.VipService;

import king.AppModule;
import king.AppPreferences;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The older screens' client of the app server (client/api services over Retrofit, Gson and
 * RxJava 2). The base URL is the same setting that king.AppModule reads (AppPreferences key
 * AppModule.BASE_URL_KEY); a logged-in session's token goes along in the "token" header.
 */
public class ApiClient {
    /** The secret that signs an analysis request: sign = lower-case MD5 of the link and this. */
    public static final String SIGN_SALT = "YOUR_SIGN_SALT";
    private static final ApiClient INSTANCE = new ApiClient();

    private String baseUrl;
    private Retrofit retrofit;

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    private synchronized Retrofit retrofit() {
        String url = AppPreferences.getInstance().getString(AppModule.BASE_URL_KEY, AppModule.DEFAULT_BASE_URL);
        if (retrofit == null || !url.equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request.Builder request = chain.request().newBuilder();
                AuthContext authContext = KingApp.SharedInstance().getAuthContext();
                if (authContext != null && authContext.getToken() != null) {
                    request.header("token", authContext.getToken());
                }
                return chain.proceed(request.build());
            }).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            baseUrl = url;
        }
        return retrofit;
    }

    public AuthService auth() {
        return retrofit().create(AuthService.class);
    }

    public VipService vip() {
        return retrofit().create(VipService.class);
    }

    public VideoService video() {
        return retrofit().create(VideoService.class);
    }
}
