/*
 * Inflates activity_redeem_vip with no parent and looks up each view once at construction, the
 * toolbar through LayoutToolbarBinding. A missing edtRv or tvRvSubmit id throws here rather than
 * later.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.bravilin.king.downloader.R

/** View binding of activity_redeem_vip. */
class RedeemVipBinding private constructor(@JvmField val rootView: View) {
    @JvmField
    val toolbar = LayoutToolbarBinding.bind(rootView.findViewById(R.id.toolbar))

    @JvmField
    val edtRv: EditText = rootView.findViewById(R.id.edtRv)

    @JvmField
    val tvRvSubmit: TextView = rootView.findViewById(R.id.tvRvSubmit)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = RedeemVipBinding(inflater.inflate(R.layout.activity_redeem_vip, null, false))
    }
}
