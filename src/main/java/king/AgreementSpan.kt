package king

import android.app.Activity
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.bravilin.king.downloader.ui.activity.WebActivity

/** The user agreement's link in the login screen's agreement text: opens the page in WebActivity. */
class AgreementSpan(private val activity: Activity) : ClickableSpan() {
    override fun onClick(widget: View) = WebActivity.Companion.start(activity, WebActivityCompanion.serverPage("king/page/agreement"))

    // The colour comes from the screen's ForegroundColorSpan; no underline.
    override fun updateDrawState(ds: TextPaint) {}
}

/** The privacy policy's link in the login screen's agreement text. */
class PrivacySpan(private val activity: Activity) : ClickableSpan() {
    override fun onClick(widget: View) = WebActivity.Companion.start(activity, WebActivityCompanion.serverPage("king/page/privacy"))

    override fun updateDrawState(ds: TextPaint) {}
}
