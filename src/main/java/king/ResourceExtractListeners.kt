package king

import android.content.ClipboardManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.MultiResourceExtractActivity
import com.bravilin.king.downloader.ui.activity.ResourceExtractActivity

/** The link input's own buttons on both extraction screens: [id] 0 the page (closes the keyboard), 1 clear, 2 paste. */
internal fun inputAction(id: Int, input: TextView) {
    when (id) {
        0 -> BitmapViewUtils.hideKeyboard(input)
        1 -> input.text = ""
        2 -> input.context.getSystemService(ClipboardManager::class.java).primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.text?.let { input.text = it }
    }
}

/**
 * The link in [input] for an extraction; an empty input or one without a link toasts why on
 * [screen] and gives null.
 */
internal fun linkOf(screen: ResourceExtractView, input: TextView): String? {
    val text = input.text.toString().trim()
    val link = if (text.isEmpty()) null else UrlExtractor.extractUrl(text)
    if (link == null) {
        screen.showToast(screen.getContext().getString(if (text.isEmpty()) R.string.re_link_empty else R.string.re_link_invalid))
    }
    return link
}

/** The single-link screen's buttons: [id] 0 the page (closes the keyboard), 1 clear, 2 paste, 3 extract. */
class ExtractActionListener(private val activity: ResourceExtractActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View) = if (id == 3) extract(activity) else inputAction(id, activity.binding.edtReInput)

    companion object {
        fun extract(activity: ResourceExtractActivity) {
            val link = linkOf(activity, activity.binding.edtReInput) ?: return
            BitmapViewUtils.hideKeyboard(activity.binding.edtReInput)
            activity.showMessage(activity.getString(R.string.re_extracting), null)
            activity.resourceExtractViewModel.extract(link)
        }
    }
}

/** Puts the link offered from the clipboard into the single-link screen and extracts it. */
class ClipboardConfirmListener(private val activity: ResourceExtractActivity, private val url: String) : DialogListener {
    override fun onConfirm() {
        activity.binding.edtReInput.text = url
        ExtractActionListener.extract(activity)
    }
}

/** A result tab: shows its page. */
class ResultTabClickListener(private val activity: ResourceExtractActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View) = activity.binding.vpReResult.setCurrentItem(index, false)
}

/** Marks the tab of the page on show. */
class ResultPageChangeCallback(private val activity: ResourceExtractActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.tabViews.forEachIndexed { index, tab -> (tab as View).isSelected = index == position }
    }
}

/**
 * The link input of an extraction screen: its clear button shows while it holds text. On the
 * multi-link screen the text is the pending link (no clipboard offer meanwhile), and the fetch
 * button shows again once it differs from the link whose works are listed.
 */
class InputTextWatcher private constructor(private val clear: View, private val changed: (String) -> Unit) : TextWatcher {
    constructor(activity: ResourceExtractActivity) : this(activity.binding.ivReClear, {})

    constructor(activity: MultiResourceExtractActivity) : this(activity.binding.ivMreClear, { text ->
        activity.pendingUrl = text
        if (activity.lastResult != null) {
            BitmapViewUtils.setVisible(activity.binding.btnMreFetch, UrlExtractor.extractUrl(text) != activity.resourceExtractViewModel.multiLink)
        }
    })

    override fun afterTextChanged(s: Editable) {
        BitmapViewUtils.setVisible(clear, s.isNotEmpty())
        changed(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
