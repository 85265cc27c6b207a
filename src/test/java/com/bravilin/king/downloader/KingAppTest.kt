/*
 * Checks that initSdks() with a blank device model leaves OpenSdkSettings.permissionGranted false,
 * removes the stored build_model preference and leaves DeviceInfoHolder's model empty, even though
 * "Pixel" was stored beforehand.
 */
package com.bravilin.king.downloader

import android.content.Context
import king.DeviceInfoHolder
import king.OpenSdkSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class KingAppTest {
    @Test
    fun aBlankPhoneModelDeniesTheQqSdkAndClearsTheStoredModel() {
        val app = RuntimeEnvironment.getApplication() as KingApp
        val deviceInfo = app.getSharedPreferences("device_info_file", Context.MODE_PRIVATE)
        deviceInfo.edit().putString("build_model", "Pixel").commit()
        // A model of only whitespace counts as blank.
        ShadowBuild.setModel(" ")
        // The handler in place before initSdks() is restored afterwards, so any handler initSdks()
        // sets does not outlive this test.
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

        app.initSdks()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)

        assertFalse(OpenSdkSettings.permissionGranted)
        assertFalse(deviceInfo.contains("build_model"))
        assertEquals("", DeviceInfoHolder.INSTANCE.buildModel)
    }
}
