/*
 * Holds the VIP screen's views, found by id once as inflate builds the binding: the close button,
 * the info text, a RecyclerView of pay ways, the Alipay and WeChat pay-way choices and the pay
 * button.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravilin.king.downloader.R

/** View binding of activity_vip. */
class ActivityVipBinding private constructor(@JvmField val root: View) {
    @JvmField
    val ivVipClose: ImageView = root.findViewById(R.id.ivVipClose)

    @JvmField
    val tvVipInfo: TextView = root.findViewById(R.id.tvVipInfo)

    /**
     * The binding sets no adapter or layout manager on this list, so the screen has to set both.
     */
    @JvmField
    val rvPayWays: RecyclerView = root.findViewById(R.id.rvPayWays)

    @JvmField
    val tvVipPayWayAlipay: TextView = root.findViewById(R.id.tvVipPayWayAlipay)

    @JvmField
    val tvVipPayWayWechat: TextView = root.findViewById(R.id.tvVipPayWayWechat)

    @JvmField
    val btnPay: TextView = root.findViewById(R.id.btnPay)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityVipBinding(inflater.inflate(R.layout.activity_vip, null, false))
    }
}
