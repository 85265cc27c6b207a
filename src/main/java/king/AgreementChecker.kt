package king

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.LoginActivity

/**
 * The dialog that the login screen shows when a sign-in is tapped before the agreement is
 * accepted: agreeing accepts it and goes on through [callback].
 */
class AgreementChecker(private val activity: Activity) {
    @JvmField
    var callback: AgreementCallback? = null

    fun show() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_agreement_dialog_title)
            .setMessage(R.string.login_agreement_dialog_content)
            .setPositiveButton(R.string.login_agreement_dialog_agree) { _, _ -> callback?.onAgree() }
            .setNegativeButton(R.string.login_agreement_dialog_disagree, null)
            .show()
    }
}

/** Accepts the agreement on the login screen, then goes on with the sign-in that was tapped. */
class AgreementCallback(private val activity: LoginActivity, private val route: () -> Unit) {
    fun onAgree() {
        activity.binding.tvLoginAgreement.isSelected = true
        route()
    }
}

/** The phone and SMS code sign-in, once the agreement dialog is agreed to. */
class AgreementDialog(private val activity: LoginActivity) : () -> Unit {
    override fun invoke() = activity.loginWithSms()
}

/** The QQ sign-in, once the agreement dialog is agreed to. */
class AgreementDialogQq(private val activity: LoginActivity) : () -> Unit {
    override fun invoke() = activity.loginWithQq()
}

/** The WeChat sign-in, once the agreement dialog is agreed to. */
class AgreementDialogWechat(private val activity: LoginActivity) : () -> Unit {
    override fun invoke() = activity.loginWithWechat()
}
