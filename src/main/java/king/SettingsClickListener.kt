/*
 * Handles the settings rows' clicks, choosing the action by an id fixed at construction and
 * ignoring the clicked view. Server work goes through the screen's user view model. Account
 * deletion reports its answer back through the screen's SettingsView callbacks.
 */
package king

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.BindPhoneActivity
import com.bravilin.king.downloader.ui.activity.RedeemVipActivity
import com.bravilin.king.downloader.ui.activity.SettingsActivity

/**
 * The settings rows, by [id]: 0 the phone (bind one when none is bound), 1 redeem a VIP code,
 * 2 clear the cache, 3 about, 4 delete the account (asked first), 5 log out.
 */
class SettingsClickListener(private val activity: SettingsActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (id) {
            // When a phone is already bound, the click does nothing.
            0 -> if (activity.getUserViewModel().getUserInfo()?.phone.isNullOrEmpty()) BindPhoneActivity.companion.start(activity)
            1 -> RedeemVipActivity.Companion.start(activity)
            2 -> {
                // Deletes only what is inside cacheDir, recursively, and keeps the folder itself.
                // A missing folder lists as null, so nothing is deleted.
                activity.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                activity.showToast(activity.getString(R.string.settings_cache_cleared))
            }

            3 -> AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.settings_about_version, activity.packageManager.getPackageInfo(activity.packageName, 0).versionName))
                .setPositiveButton(R.string.common_confirm, null)
                .show()

            4 -> AlertDialog.Builder(activity)
                .setTitle(R.string.settings_log_off)
                .setMessage(R.string.settings_log_off_content)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.settings_log_off) { _, _ ->
                    activity.showDialog(activity.getString(R.string.common_loading), null)
                    activity.getUserViewModel().logOff { response ->
                        activity.onBackRequested()
                        // isSuccess decides which screen callback gets the response.
                        if (response.isSuccess) activity.onRequestSuccess(response) else activity.onRequestFailed(response)
                    }
                }
                .show()

            5 -> activity.getUserViewModel().logOut()
        }
    }
}
