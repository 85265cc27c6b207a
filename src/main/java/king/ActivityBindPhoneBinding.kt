/*
 * Holds the views of the phone-binding screen's layout, each looked up once by id when inflate
 * builds the binding. A screen passes root to setContentView, then reaches the phone field, the
 * SMS code field, the send-code view and the action view through these fields.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.bravilin.king.downloader.R

/** View binding of activity_bind_phone. */
class ActivityBindPhoneBinding private constructor(@JvmField val root: View) {
    @JvmField
    val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))

    @JvmField
    val edtBpPhone: EditText = root.findViewById(R.id.edtBpPhone)

    @JvmField
    val edtBpSmsCode: EditText = root.findViewById(R.id.edtBpSmsCode)

    @JvmField
    val tvBpSendSmsCode: TextView = root.findViewById(R.id.tvBpSendSmsCode)

    @JvmField
    val tvBpAction: TextView = root.findViewById(R.id.tvBpAction)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityBindPhoneBinding(inflater.inflate(R.layout.activity_bind_phone, null, false))
    }
}
