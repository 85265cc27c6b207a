package king

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.bravilin.king.downloader.ui.activity.BindPhoneActivity
import kotlin.math.abs

/**
 * The bind-phone screen's touch filter ([id] 2: the send-code button), as the login screen's
 * inline one: it takes every event, and while the view is clickable (updateButtonStates) clicks by
 * hand on ACTION_UP when the finger moved at most 10 px on each axis since ACTION_DOWN (kept in the
 * screen's downX/downY); a cancelled gesture (ACTION_CANCEL) is no click.
 */
class ButtonTouchListener(private val activity: BindPhoneActivity, private val id: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (id != 2) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                activity.downX = event.x
                activity.downY = event.y
            }

            MotionEvent.ACTION_UP -> if (abs(activity.downX - event.x) <= 10 && abs(activity.downY - event.y) <= 10 && v?.isClickable == true) v.performClick()
        }
        return true
    }
}
