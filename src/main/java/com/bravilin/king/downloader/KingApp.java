package com.bravilin.king.downloader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.blankj.utilcode.util.GsonUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.blankj.utilcode.util.Utils;
import com.bravilin.king.downloader.api.ApiClient;
import com.bravilin.king.downloader.bean.AuthContext;
import com.bravilin.king.downloader.bean.UserConfig;
import com.bravilin.king.downloader.bean.msg.ReloadConfigDataEvent;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;
import com.tencent.tauth.Tencent;
import com.umeng.commonsdk.UMConfigure;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import king.ActivityLifecycleTracker;
import king.AppPreferences;
import king.BitmapViewUtils;
import king.DependencyInjector;
import king.DeviceInfoHolder;
import king.DeviceInfoUtils;
import king.MediaDownloadService;
import king.MediaDownloadServiceImpl;
import king.MediaDownloadServiceTask;
import king.OpenSdkLog;
import king.OpenSdkSettings;
import kotlin.jvm.internal.Intrinsics;

import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

/**
 * Application entry point. Only MMKV, analytics pre-init, the FFmpeg debug flag and the pull of the
 * user config run on every launch. The other SDKs start in initSdks, which runs here only when the
 * user-protocol flag is already true.
 */
public final class KingApp extends Application {
    private static final String AUTH_CONTEXT_KEY = "AUTH_CONTEXT";
    private static KingApp instance;

    public MediaDownloadService mediaDownloadService;

    // The older screens' session and settings (they knew this class as App).
    private AuthContext authContext;
    private UserConfig userConfig;
    private String lastNotice;
    private String pushId;

    public static KingApp SharedInstance() {
        return instance;
    }

    @Override
    public final void onCreate() {
        instance = this;
        Utils.init(this);
        // The older screens show images with Fresco, on the JVM's memory (its native code is off).
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .experiment().setNativeCodeDisabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .build());
        BitmapViewUtils.appContext = this;
        // Assigned before super.onCreate so the field is set before initSdks can run. initSdks
        // throws if it is still null.
        this.mediaDownloadService = DependencyInjector.component().mediaDownloadServiceProvider.get();
        super.onCreate();

        MMKV.initialize(this);

        UMConfigure.setLogEnabled(false);
        // Pre-init only. The full UMConfigure.init with the same key and channel happens in
        // initSdks after consent.
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", BitmapViewUtils.channel());
        RxFFmpegInvoke.getInstance().setDebug(false);
        // When the flag is false, nothing past this point runs at launch. initSdks must then be
        // called separately.
        if (AppPreferences.getInstance().getBoolean("AGREED_USER_PROTOCOL")) {
            initSdks();
        }
        String savedAuth = AppPreferences.getInstance().getString(AUTH_CONTEXT_KEY, "");
        authContext = savedAuth.isEmpty() ? null : GsonUtils.fromJson(savedAuth, AuthContext.class);
        pullLatestUserConfig();
    }

    /** The logged-in session, or null when nobody is logged in. */
    public AuthContext getAuthContext() {
        return authContext;
    }

    /** Keeps the session (null logs out) across starts. */
    public void setAuthContext(AuthContext authContext) {
        this.authContext = authContext;
        AppPreferences.getInstance().putString(AUTH_CONTEXT_KEY, authContext == null ? "" : GsonUtils.toJson(authContext));
    }

    /** VIP while the session's VIP expiry lies ahead. */
    public boolean isVip() {
        return authContext != null && authContext.getVipExpireTime() != null
                && authContext.getVipExpireTime() > System.currentTimeMillis();
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }

    /** A remote setting from the user config, "" before the config is loaded or when it has none. */
    public String getConfigValue(String key) {
        if (userConfig == null || userConfig.getConfig() == null || userConfig.getConfig().get(key) == null) {
            return "";
        }
        return userConfig.getConfig().get(key);
    }

    /** Loads the user config from the server (GET /king/api/getUserConfig) and tells the screens. */
    public void pullLatestUserConfig() {
        ApiClient.getInstance().auth().getUserConfig()
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (response.ok()) {
                        userConfig = GsonUtils.fromJson(response.getData().toString(), UserConfig.class);
                        EventBus.getDefault().post(new ReloadConfigDataEvent());
                    }
                }, Throwable::printStackTrace);
    }

    /** The last clipboard text offered to the analysis screens. */
    public String getLastNotice() {
        return lastNotice;
    }

    public void setLastNotice(String lastNotice) {
        this.lastNotice = lastNotice;
    }

    /** The app's default preferences. */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    }

    /** The push client id, once the push SDK has given one. */
    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    /** The QQ SDK's instance: the program's one (AppComponent). */
    public Tencent getmTencent() {
        return DependencyInjector.component().tencentProvider.get().tencent;
    }

    /** The install channel. */
    public String getInstallFrom() {
        return BitmapViewUtils.channel();
    }

    /**
     * Throws if mediaDownloadService has not been set by onCreate. Each call queues both service
     * tasks again and registers another ActivityLifecycleTracker.
     */
    public final void initSdks() {
        MediaDownloadService service = this.mediaDownloadService;
        if (service == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mediaDownloadService");
            throw null;
        }
        MediaDownloadServiceImpl serviceImpl = (MediaDownloadServiceImpl) service;
        serviceImpl.executor.execute(new MediaDownloadServiceTask(serviceImpl, 0));

        if (this.mediaDownloadService != null) {
            serviceImpl.prepareTasks();
            serviceImpl.executor.execute(new MediaDownloadServiceTask(serviceImpl, 1));

            String model = Build.MODEL;
            OpenSdkLog.info("openSDK_LOG.Tencent", "setIsPermissionGranted, isPermissionGranted: true, model = " + model);
            boolean valid;
            // A null or blank Build.MODEL sets permissionGranted to false and clears model. The
            // block below then removes the stored build_model instead of writing it.
            if (model == null || model.trim().isEmpty()) {
                OpenSdkLog.error("openSDK_LOG.Tencent", "setIsPermissionGranted error! model= [" + model + "]");
                model = null;
                valid = false;
            } else {
                valid = true;
            }
            OpenSdkSettings.permissionGranted = valid;
            DeviceInfoUtils deviceInfo = DeviceInfoHolder.INSTANCE;
            Context context = BitmapViewUtils.appContext;
            OpenSdkLog.info("openSDK_LOG.DeviceInfoUtils", "setBuildModel, model = " + model);
            if (model != null && !model.trim().isEmpty()) {
                String currentModel = deviceInfo.buildModel;
                // Skips the synchronous commit when the model is unchanged.
                if (currentModel != null && currentModel.equals(model)) {
                    OpenSdkLog.info("openSDK_LOG.DeviceInfoUtils", "setBuildModel, needn't update sp.");
                } else {
                    deviceInfo.buildModel = model;
                    if (context != null) {
                        // commit() writes synchronously on the calling thread.
                        context.getSharedPreferences("device_info_file", Context.MODE_MULTI_PROCESS).edit().putString("build_model", deviceInfo.buildModel).commit();
                        OpenSdkLog.info("openSDK_LOG.DeviceInfoUtils", "setBuildModel, update sp.");
                    }
                }
            } else {
                // The in-memory value becomes "" rather than null, and the stored key is removed.
                deviceInfo.buildModel = "";
                if (context != null) {
                    context.getSharedPreferences("device_info_file", Context.MODE_MULTI_PROCESS).edit().remove("build_model").commit();
                }
            }

            // bugly
            CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(this);
            userStrategy.setAppChannel(BitmapViewUtils.channel());

            CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, userStrategy);
            // umeng
            UMConfigure.init(this, "YOUR_UMENG_APP_KEY", BitmapViewUtils.channel(), 1, "");
            // Registered only after consent, together with the crash and analytics SDKs.
            registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mediaDownloadService");
            throw null;
        }
    }
}
