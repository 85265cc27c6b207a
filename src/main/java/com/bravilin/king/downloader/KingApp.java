package com.bravilin.king.downloader;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;
import com.umeng.commonsdk.UMConfigure;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import king.ActivityLifecycleTracker;
import king.AppComponent;
import king.AppPreferences;
import king.BitmapViewUtils;
import king.CrashReportSettings;
import king.DependencyInjector;
import king.DeviceInfoHolder;
import king.DeviceInfoUtils;
import king.MediaDownloadService;
import king.MediaDownloadServiceImpl;
import king.MediaDownloadServiceTask;
import king.OpenSdkLog;
import king.OpenSdkSettings;
import king.ThirdPartySdk;
import kotlin.jvm.internal.Intrinsics;

/**
 * Application entry point. Only MMKV, analytics pre-init and the FFmpeg debug flag run on every
 * launch. The other SDKs start in initSdks, which runs here only when the user-protocol flag is
 * already true.
 */
public final class KingApp extends Application {
    public MediaDownloadService mediaDownloadService;

    @Override
    public final void onCreate() {
        BitmapViewUtils.appContext = this;
        // Assigned before super.onCreate so the field is set before initSdks can run. initSdks
        // throws if it is still null.
        MediaDownloadService service = (MediaDownloadService) ((AppComponent) DependencyInjector.component()).mediaDownloadServiceProvider.get();
        this.mediaDownloadService = service;
        super.onCreate();

        MMKV.initialize(this);

        ThirdPartySdk.INSTANCE.getClass();
        UMConfigure.setLogEnabled(false);
        // Pre-init only. The full UMConfigure.init with the same key and channel happens in
        // initSdks after consent.
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", BitmapViewUtils.channel());
        RxFFmpegInvoke.getInstance().setDebug(false);
        AppPreferences.Companion.getClass();
        // When the flag is false, nothing past this point runs at launch. initSdks must then be
        // called separately.
        if (AppPreferences.getInstance().getBoolean("AGREED_USER_PROTOCOL")) {
            initSdks();
        }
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
        MediaDownloadServiceTask task = new MediaDownloadServiceTask(serviceImpl, 0);
        serviceImpl.executor.execute(task);

        MediaDownloadService service2 = this.mediaDownloadService;
        if (service2 != null) {
            MediaDownloadServiceImpl serviceImpl2 = (MediaDownloadServiceImpl) service2;
            serviceImpl2.prepareTasks();
            MediaDownloadServiceTask task2 = new MediaDownloadServiceTask(serviceImpl2, 1);
            serviceImpl2.executor.execute(task2);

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
            deviceInfo.getClass();
            OpenSdkLog.info("openSDK_LOG.DeviceInfoUtils", "setBuildModel, model = " + model);
            if (model != null && !model.trim().isEmpty()) {
                String currentModel = deviceInfo.buildModel;
                // Skips the synchronous commit when the model is unchanged.
                if (currentModel != null && currentModel.equals(model)) {
                    OpenSdkLog.info("openSDK_LOG.DeviceInfoUtils", "setBuildModel, needn't update sp.");
                } else {
                    deviceInfo.buildModel = model;
                    if (context != null) {
                        // Mode 4 is Context.MODE_MULTI_PROCESS. commit() writes synchronously on
                        // the calling thread.
                        context.getSharedPreferences("device_info_file", 4).edit().putString("build_model", deviceInfo.buildModel).commit();
                        OpenSdkLog.info("openSDK_LOG.DeviceInfoUtils", "setBuildModel, update sp.");
                    }
                }
            } else {
                // The in-memory value becomes "" rather than null, and the stored key is removed.
                deviceInfo.buildModel = "";
                if (context != null) {
                    context.getSharedPreferences("device_info_file", 4).edit().remove("build_model").commit();
                }
            }

            // bugly
            ThirdPartySdk.INSTANCE.getClass();
            CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(this);
            userStrategy.setAppChannel(BitmapViewUtils.channel());

            CrashReportSettings crashReportSettings = CrashReportSettings.INSTANCE;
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
