package king

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.bravilin.king.downloader.R

/**
 * A modal spinner with a message. It can be cancelled (back key) only when a [listener] is set,
 * which then hears it.
 */
class LoadingDialog(context: Context) {
    @JvmField
    val dialog = AppCompatDialog(context)

    private val messageView: TextView

    @JvmField
    var listener: ExtractCallback? = null

    var message: String?
        get() = messageView.text?.toString()
        set(value) {
            messageView.text = value
        }

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null, false)
        messageView = root.findViewById(R.id.tvLoadingMessage)
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { listener?.onCancel() }
    }

    fun show() {
        dialog.setCancelable(listener != null)
        dialog.show()
    }

    fun dismiss() = dialog.dismiss()
}
