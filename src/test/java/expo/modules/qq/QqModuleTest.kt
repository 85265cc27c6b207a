/*
 * Exercises the Qq module through AppContext: registering an app id, detecting the QQ app, and
 * settling login promises from the sign-in screen's activity result. Each call collects its
 * outcome in a PromiseImpl. Results reach the module only through onActivityResult, so a login
 * must be started before it is answered. Registration has to come first, and the QQ package must
 * be installed in Robolectric's package manager before login starts anything.
 */
package expo.modules.qq

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.tencent.connect.common.AssistActivity
import com.tencent.connect.common.Constants
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseImpl
import expo.modules.kotlin.events.OnActivityResultPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QqModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val qq = AppContext(app, screen).registry.getValue("Qq")

    /**
     * The PromiseImpl is returned so the test can read its value or error code once the module
     * settles it.
     */
    private fun call(name: String, vararg args: Any?) = PromiseImpl().also { qq.call(name, args.toList(), it) }

    /** The host hands the module the result of the screen that the sign-in started. */
    private fun answer(resultCode: Int, data: Intent?) =
        qq.onActivityResult(screen, OnActivityResultPayload(Constants.REQUEST_LOGIN, resultCode, data))

    /**
     * Until this runs, the package manager has no QQ package, so isInstalled answers false and
     * login rejects.
     */
    private fun installQq() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })

    @Test
    fun registersAndLogsInWithQq() {
        assertEquals("ERR_NOT_REGISTERED", call("isInstalled").error?.code)
        assertEquals("ERR_BAD_APP_ID", call("registerApp", " ").error?.code)
        assertNull(call("registerApp", "1101234567").error)
        assertEquals(false, call("isInstalled").value)
        assertEquals("ERR_NOT_INSTALLED", call("login").error?.code)
        installQq()
        assertEquals(true, call("isInstalled").value)

        val login = call("login")
        val started = shadowOf(screen).nextStartedActivityForResult
        // The test runs the screen that login started, then forwards that screen's result code and
        // intent with the request code login used.
        val signIn = Robolectric.buildActivity(AssistActivity::class.java, started.intent).setup().get()
        qq.onActivityResult(screen, OnActivityResultPayload(started.requestCode, shadowOf(signIn).resultCode, shadowOf(signIn).resultIntent))

        val result = login.value as QqLoginResult
        assertEquals(app.getSharedPreferences("qq_stand_in", 0).getString("openid", null), result.openid)
        assertTrue(result.accessToken.isNotEmpty())
        // 7,776,000 seconds is 90 days.
        assertEquals(7_776_000.0, result.expiresIn, 0.0)
    }

    @Test
    fun aSupersededCancelledFailedOrEmptyLoginRejects() {
        installQq()
        assertNull(call("registerApp", "1101234567").error)

        val first = call("login")
        val second = call("login")
        // Starting a second login rejects the first one, which is still pending.
        assertEquals("ERR_SUPERSEDED", first.error?.code)
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("ERR_USER_CANCEL", second.error?.code)

        val failed = call("login")
        answer(Activity.RESULT_OK, Intent().putExtra("key_error_code", -6).putExtra("key_error_msg", "签名校验失败"))
        // An error code in the result becomes ERR_QQ_AUTH_FAILED, and the error message passes
        // through unchanged.
        assertEquals("ERR_QQ_AUTH_FAILED" to "签名校验失败", failed.error?.let { it.code to it.message })

        val empty = call("login")
        // An openid without an access token still rejects.
        answer(Activity.RESULT_OK, Intent().putExtra("key_response", """{"openid":"A1B2","access_token":""}"""))
        assertEquals("ERR_QQ_EMPTY", empty.error?.code)
    }
}
