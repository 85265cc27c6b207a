package king

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.bravilin.king.downloader.ui.activity.WebActivity

/** Shows the title that the starter gave (TITLE_EXTRA), then the page's own title, in the toolbar. */
class WebActivityChromeClient(private val activity: WebActivity) : WebChromeClient() {
    init {
        activity.intent.getStringExtra("TITLE_EXTRA")?.let { activity.binding.toolbar.tvTitle.text = it }
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        if (!title.isNullOrBlank()) activity.binding.toolbar.tvTitle.text = title
    }
}
