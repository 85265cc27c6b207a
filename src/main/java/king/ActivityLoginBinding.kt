/*
 * Holds the login screen's views, each looked up by id once when inflate builds the binding. These
 * are the phone and SMS code fields, the agreement text, the send-code and sign-in buttons, and
 * the QQ and WeChat buttons, plus a last-used mark for each of the three sign-in ways.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bravilin.king.downloader.R

/** View binding of activity_login. */
class ActivityLoginBinding private constructor(@JvmField val root: View) {
    @JvmField
    val ivLoginClose: ImageView = root.findViewById(R.id.ivLoginClose)

    @JvmField
    val edtLoginPhone: EditText = root.findViewById(R.id.edtLoginPhone)

    @JvmField
    val edtLoginSmsCode: EditText = root.findViewById(R.id.edtLoginSmsCode)

    @JvmField
    val tvLoginAgreement: TextView = root.findViewById(R.id.tvLoginAgreement)

    @JvmField
    val tvLoginSendSmsCode: TextView = root.findViewById(R.id.tvLoginSendSmsCode)

    @JvmField
    val tvLoginAction: TextView = root.findViewById(R.id.tvLoginAction)

    /**
     * The QQ and WeChat buttons and the last-way marks are all held as TextView, so the layout's
     * views with these ids must be TextViews or subclasses of it.
     */
    @JvmField
    val ivLoginQq: TextView = root.findViewById(R.id.ivLoginQq)

    @JvmField
    val ivLoginWechat: TextView = root.findViewById(R.id.ivLoginWechat)

    @JvmField
    val ivLastLoginWayPhone: TextView = root.findViewById(R.id.ivLastLoginWayPhone)

    @JvmField
    val ivLastLoginWayQq: TextView = root.findViewById(R.id.ivLastLoginWayQq)

    @JvmField
    val ivLastLoginWayWechat: TextView = root.findViewById(R.id.ivLastLoginWayWechat)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}
