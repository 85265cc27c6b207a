package king

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.bravilin.king.downloader.R

/**
 * The user agreement and privacy policy, shown on the first start. The user must agree or leave:
 * the dialog cannot be dismissed otherwise.
 */
class ProtocolDialog(private val activity: Activity) {
    interface Listener {
        fun onAccept()
        fun onReject()
    }

    @JvmField
    var listener: Listener? = null

    fun show() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.protocol_title)
            .setMessage(R.string.protocol_content)
            .setCancelable(false)
            .setPositiveButton(R.string.protocol_agree) { _, _ -> listener?.onAccept() }
            .setNegativeButton(R.string.protocol_disagree) { _, _ -> listener?.onReject() }
            .show()
    }
}
