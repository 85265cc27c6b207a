package king

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** Hears the buttons of an ExtractClipboardDialog or a HintDialog. */
interface DialogListener {
    fun onConfirm()

    fun onCancel() {}
}

/**
 * The app's question dialog: a title, a content text, a cancel and a confirm button (a button
 * without a text is not shown). Set the texts and the [listener], then [show].
 */
class ExtractClipboardDialog(context: Context) {
    @JvmField
    val dialog: AlertDialog = AlertDialog.Builder(context).create()

    var title: String? = null
    var content: String? = null
    var cancelText: String? = null
    var confirmText: String? = null

    @JvmField
    var listener: DialogListener? = null

    fun show() {
        dialog.setTitle(title)
        dialog.setMessage(content)
        cancelText?.let { dialog.setButton(DialogInterface.BUTTON_NEGATIVE, it) { _, _ -> listener?.onCancel() } }
        confirmText?.let { dialog.setButton(DialogInterface.BUTTON_POSITIVE, it) { _, _ -> listener?.onConfirm() } }
        dialog.show()
    }
}
