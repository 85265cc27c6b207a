/*
 * Holds the settings screen's views, each found once by id when the binding is built. The screen
 * and its click handlers reach the user, VIP, cache, about and account rows through these fields.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bravilin.king.downloader.R

/** View binding of activity_settings. */
class SettingsBinding private constructor(@JvmField val root: View) {
    @JvmField
    val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))

    @JvmField
    val flSettingsUid: FrameLayout = root.findViewById(R.id.flSettingsUid)

    @JvmField
    val tvSettingsNickname: TextView = root.findViewById(R.id.tvSettingsNickname)

    @JvmField
    val clSettingsPhone: ConstraintLayout = root.findViewById(R.id.clSettingsPhone)

    @JvmField
    val tvSettingsPhone: TextView = root.findViewById(R.id.tvSettingsPhone)

    @JvmField
    val ivSettingsPhoneArrowRight: ImageView = root.findViewById(R.id.ivSettingsPhoneArrowRight)

    @JvmField
    val flSettingsRedeemVip: FrameLayout = root.findViewById(R.id.flSettingsRedeemVip)

    @JvmField
    val flSettingsVipExpireTime: FrameLayout = root.findViewById(R.id.flSettingsVipExpireTime)

    @JvmField
    val tvSettingsVipExpireTime: TextView = root.findViewById(R.id.tvSettingsVipExpireTime)

    /**
     * These two rows are typed only as View, so only View members can be used on them without a
     * cast.
     */
    @JvmField
    val flSettingsCache: View = root.findViewById(R.id.flSettingsCache)

    @JvmField
    val flSettingsAbout: View = root.findViewById(R.id.flSettingsAbout)

    @JvmField
    val flSettingsLogOff: FrameLayout = root.findViewById(R.id.flSettingsLogOff)

    @JvmField
    val tvSettingsLogOut: TextView = root.findViewById(R.id.tvSettingsLogOut)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = SettingsBinding(inflater.inflate(R.layout.activity_settings, null, false))
    }
}
