package king

import android.app.Activity
import com.tencent.connect.common.Constants
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent

/**
 * The QQ open SDK's sign-in as the login screen calls it: [auth].agent.doLogin starts a sign-in on
 * the SDK ([Tencent.login], scope "all") and leaves the listener in [UiListenerManager] for the
 * answer that comes back through the screen's onActivityResult.
 */
class TencentLogin(@JvmField val tencent: Tencent) {
    @JvmField
    val auth = Auth()

    inner class Auth {
        @JvmField
        val agent = Agent()
    }

    inner class Agent {
        fun doLogin(activity: Activity, listener: IUiListener) {
            UiListenerManager.instance().setListener(Constants.REQUEST_LOGIN, listener)
            tencent.login(activity, "all", listener, true)
        }
    }

    companion object {
        /** The SDK's usage report: here only logged. */
        @JvmStatic
        fun report(event: String, vararg values: Any?) {
            OpenSdkLog.info("openSDK_LOG.report", event + " " + values.joinToString())
        }
    }
}
