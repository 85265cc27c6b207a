/*
 * Holds the web screen's toolbar binding and its WebView, both found by id once when inflate
 * builds the binding. The caller sets root as the content view.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.bravilin.king.downloader.R

/** View binding of activity_web. */
class ActivityWebBinding private constructor(@JvmField val root: View) {
    @JvmField
    val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))

    @JvmField
    val webView: WebView = root.findViewById(R.id.webView)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityWebBinding(inflater.inflate(R.layout.activity_web, null, false))
    }
}
