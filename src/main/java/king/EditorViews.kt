package king

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.bravilin.king.downloader.widget.ImageEraseEditor

/** Whether [point] lies on [view] when the view's top left corner is at [viewOrigin]. */
fun isInside(view: View, point: FloatPoint, viewOrigin: FloatPoint): Boolean =
    point.x >= viewOrigin.x && point.x < viewOrigin.x + view.width &&
        point.y >= viewOrigin.y && point.y < viewOrigin.y + view.height

/** The view drawn into a bitmap of its size. */
fun View.viewToBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}

/** Shows the editor's magnifier as it starts fading in. */
class FadeInListener(private val editor: ImageEraseEditor) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        editor.magnifierView.visibility = View.VISIBLE
    }
}

/** Hides the editor's magnifier once it has faded out. */
class FadeOutListener(private val editor: ImageEraseEditor) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        editor.magnifierView.visibility = View.INVISIBLE
    }
}
