/*
 * Shows a full-screen Dialog right away with an empty ImageView, then decodes the item on a
 * background thread at the screen's width. The result is set back on the UI thread, and a tap
 * anywhere on the frame dismisses the dialog.
 */
package expo.modules.photospicker.grid

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import expo.modules.photospicker.MediaKind
import expo.modules.photospicker.R
import kotlin.concurrent.thread

/** The full-screen preview of a long-pressed item (a video shows its frame); a tap closes it. */
object PreviewOverlay {
  fun show(activity: Activity, item: MediaItem, @Suppress("UNUSED_PARAMETER") kind: MediaKind) {
    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val frame = FrameLayout(activity)
    val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    frame.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    frame.setOnClickListener { dialog.dismiss() }
    dialog.setContentView(frame)
    dialog.show()
    // The screen width in pixels is used as the square target size for decoding, so on a 1080 px
    // wide screen decode is asked for about 1080 by 1080.
    val size = activity.resources.displayMetrics.widthPixels
    // Decoding reads through the ContentResolver, so it runs on a plain thread, and only the view
    // changes go back through runOnUiThread.
    thread {
      val bitmap = ThumbnailLoader.decode(activity.contentResolver, item.contentUri, size)
      activity.runOnUiThread {
        if (bitmap != null) {
          image.setImageBitmap(bitmap)
        } else {
          // When decoding fails, the broken-image icon is shown along with a failure message
          // pinned to the bottom centre.
          image.setImageResource(R.drawable.pp_ic_broken)
          frame.addView(TextView(activity).apply {
            text = activity.getString(R.string.pp_preview_failed)
            setTextColor(ContextCompat.getColor(activity, R.color.pp_foreground))
          }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
        }
      }
    }
  }
}
