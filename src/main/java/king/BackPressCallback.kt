package king

import androidx.activity.OnBackPressedCallback
import com.bravilin.king.downloader.ui.activity.ImageEraseActivity
import com.bravilin.king.downloader.ui.activity.MediaPreviewActivity

/** The system back key of a screen that asks before it closes, as its back button does. */
class BackPressCallback private constructor(private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    constructor(activity: ImageEraseActivity) : this(activity::handleBackPress)

    constructor(activity: MediaPreviewActivity) : this({ activity.confirmExit(false) })

    override fun handleOnBackPressed() = onBack()
}
