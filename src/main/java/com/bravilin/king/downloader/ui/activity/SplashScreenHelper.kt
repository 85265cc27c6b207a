package com.bravilin.king.downloader.ui.activity

import android.app.Activity
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/** Installs the AndroidX splash screen, kept on screen while [condition] holds. */
object SplashScreenHelper {
    @JvmStatic
    fun install(activity: Activity, condition: SplashScreen.KeepOnScreenCondition) {
        activity.installSplashScreen().setKeepOnScreenCondition(condition)
    }
}
