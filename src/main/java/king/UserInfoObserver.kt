package king

import androidx.lifecycle.Observer
import com.bravilin.king.downloader.ui.activity.SettingsActivity

/** Shows each change of the signed-in user on the settings screen ([id] 1). */
class UserInfoObserver(private val activity: SettingsActivity, private val id: Int) : Observer<UserInfo?> {
    override fun onChanged(value: UserInfo?) {
        if (id == 1) activity.updateUserInfo(value)
    }
}
