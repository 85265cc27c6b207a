package king

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.MultiResourceExtractActivity

/**
 * The multi-link screen's buttons, by [id]: 0 the page (closes the keyboard), 1 clear, 2 paste,
 * 3 download all, 4 load more, 5 help, 7 fetch the works of the link.
 */
class MultiResourceExtractClickListener(private val activity: MultiResourceExtractActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (id) {
            0, 1, 2 -> inputAction(id, activity.binding.edtMreInput)
            3 -> downloadAll(activity)
            4 -> activity.lastResult?.takeIf { it.hasMore }?.let {
                showLoading(activity)
                activity.resourceExtractViewModel.loadMore(it)
            }
            5 -> HintDialog(activity).apply {
                binding.tvTitle.text = activity.getString(R.string.mre_help)
                setMessage(activity.getString(R.string.mre_help_content))
            }.show()
            7 -> fetch(activity)
        }
    }

    companion object {
        /** Lists the works behind the link in the input, from the first page. */
        fun fetch(activity: MultiResourceExtractActivity) {
            val link = linkOf(activity, activity.binding.edtMreInput) ?: return
            BitmapViewUtils.hideKeyboard(activity.binding.edtMreInput)
            activity.adapter.items.clear()
            activity.adapter.notifyDataSetChanged()
            activity.usedNames.clear()
            activity.lastResult = null
            showLoading(activity)
            activity.resourceExtractViewModel.extractMulti(link)
        }

        private fun showLoading(activity: MultiResourceExtractActivity) {
            activity.binding.flMreLoading.visibility = View.VISIBLE
            val animator = activity.loadingAnimator
                ?: ObjectAnimator.ofFloat(activity.binding.vMreLoading, View.ROTATION, 0f, 360f).apply {
                    duration = 1000
                    repeatCount = ValueAnimator.INFINITE
                    activity.loadingAnimator = this
                    start()
                }
            animator.resume()
        }

        /** Queues every listed item, each under its work's title made unique on the screen. */
        private fun downloadAll(activity: MultiResourceExtractActivity) {
            if (activity.adapter.items.isEmpty()) return
            for (item in activity.adapter.items) {
                val title = item.group?.title?.takeIf { it.isNotBlank() } ?: activity.getString(R.string.mre_title)
                val name = activity.makeUniqueName(1, title)
                activity.usedNames.add(name)
                activity.downloadHelper.download(activity, item, name)
            }
        }
    }
}

/** Puts the link offered from the clipboard into the multi-link screen and fetches its works. */
class ClipboardDialogListener(private val activity: MultiResourceExtractActivity, private val url: String) : DialogListener {
    override fun onConfirm() {
        activity.binding.edtMreInput.text = url
        MultiResourceExtractClickListener.fetch(activity)
    }
}
