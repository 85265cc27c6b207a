/*
 * Robolectric tests for AppIntentService, driven through GTIntentService calls that deliver a
 * client id or a message payload. Each delivery starts the service, which runPushedService then
 * creates and runs by hand. One test points the app's base URL at a local AppServer and checks
 * that the new client id reaches it. The other sends message variants and checks which of them
 * grant VIP to the signed-in user.
 */
package com.bravilin.king.downloader.service

import appserver.AppServer
import com.blankj.utilcode.util.GsonUtils
import com.bravilin.king.downloader.KingApp
import com.bravilin.king.downloader.bean.AuthContext
import com.bravilin.king.downloader.idleUntil
import com.igexin.sdk.GTIntentService
import king.AppModule
import king.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppIntentServiceTest {
    private val app = RuntimeEnvironment.getApplication() as KingApp

    /**
     * The JSON is parsed into AuthContext and set on the app, acting as the signed-in user for the
     * pushes that follow.
     */
    private fun signIn(uid: String, token: String) =
        app.setAuthContext(GsonUtils.fromJson("""{"uid":"$uid","token":"$token"}""", AuthContext::class.java))

    /** The system runs the push service that the push SDK stand-in started. */
    private fun runStartedService() =
        Robolectric.buildService(AppIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    private fun push(message: String) {
        GTIntentService.deliverMessage(app, message.toByteArray())
        runStartedService()
    }

    @Test
    fun aNewClientIdIsReportedToTheAppServer() {
        AppServer(File("stubs/appserver/app-config.json")).use { server ->
            AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
            signIn("u1", "token-1")

            GTIntentService.deliverClientId(app, "client-42")
            runStartedService()

            assertEquals("client-42", app.pushId)
            // The report travels asynchronously, so the test polls until the server links the
            // client id to the signed-in token.
            idleUntil { server.push.pushId("token-1") == "client-42" }
        }
    }

    @Test
    fun aVipPaymentPushedForTheSignedInUserExtendsTheirVip() {
        signIn("u1", "token-1")
        // The 30L keeps the product in Long: 30 × 86,400,000 = 2,592,000,000 ms, which is more
        // than Int.MAX_VALUE.
        val expiry = System.currentTimeMillis() + 30L * 86_400_000

        // Three near misses follow: another user's uid, another msgType, and no vipExpireTime.
        // None of them may grant VIP.
        push("""{"msgType":"vip_pay_success","uid":"u2","vipExpireTime":$expiry}""")
        push("""{"msgType":"notice","uid":"u1","vipExpireTime":$expiry}""")
        push("""{"msgType":"vip_pay_success","uid":"u1"}""")
        assertFalse(app.isVip)

        push("""{"msgType":"vip_pay_success","uid":"u1","vipExpireTime":$expiry}""")
        assertTrue(app.isVip)
        // The new expiry must also be saved in the stored AUTH_CONTEXT, not only held in memory.
        assertEquals(expiry, GsonUtils.fromJson(AppPreferences.getInstance().getString("AUTH_CONTEXT", ""), AuthContext::class.java).vipExpireTime)
    }
}
