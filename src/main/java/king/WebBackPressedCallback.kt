package king

import androidx.activity.OnBackPressedCallback
import com.bravilin.king.downloader.ui.activity.WebActivity

/** Back on the web screen goes back a page while there is one, else closes the screen. */
class WebBackPressedCallback(private val activity: WebActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val webView = activity.binding.webView
        if (webView.canGoBack()) webView.goBack() else activity.finish()
    }
}
