package king

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatDialog

/**
 * A hint with one button: a title (binding.tvTitle), an optional message and the confirm button,
 * whose click closes it and tells the [listener]. The back key just closes it.
 */
class HintDialog(context: Context) {
    @JvmField
    val binding = DialogHintBinding.inflate(LayoutInflater.from(context))

    @JvmField
    val dialog = AppCompatDialog(context)

    @JvmField
    var listener: DialogListener? = null

    init {
        dialog.setContentView(binding.root)
        binding.tvConfirm.setOnClickListener {
            dialog.dismiss()
            listener?.onConfirm()
        }
    }

    fun setMessage(message: String?) {
        binding.tvMessage.text = message
        binding.tvMessage.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun show() = dialog.show()
}
