package king

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.bravilin.king.downloader.R

/** View binding of dialog_hint. */
class DialogHintBinding private constructor(@JvmField val root: View) {
    @JvmField
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)

    @JvmField
    val tvMessage: TextView = root.findViewById(R.id.tvMessage)

    @JvmField
    val tvConfirm: TextView = root.findViewById(R.id.tvConfirm)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = DialogHintBinding(inflater.inflate(R.layout.dialog_hint, null, false))
    }
}
