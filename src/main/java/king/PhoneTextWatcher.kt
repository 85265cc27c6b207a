package king

import android.text.Editable
import android.text.TextWatcher
import com.bravilin.king.downloader.ui.activity.BindPhoneActivity
import com.bravilin.king.downloader.ui.activity.LoginActivity

/** Refreshes the login or bind-phone screen's buttons after each edit of the phone number. */
open class PhoneTextWatcher(private val refresh: () -> Unit) : TextWatcher {
    constructor(activity: LoginActivity) : this(activity::updateViewState)
    constructor(activity: BindPhoneActivity) : this(activity::updateButtonStates)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) = refresh()
}

/** The same for the SMS code field. */
class SmsCodeTextWatcher(refresh: () -> Unit) : PhoneTextWatcher(refresh) {
    constructor(activity: LoginActivity) : this(activity::updateViewState)
    constructor(activity: BindPhoneActivity) : this(activity::updateButtonStates)
}
