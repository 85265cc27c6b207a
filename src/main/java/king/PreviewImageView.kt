package king

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Shows an edited image whole. In a ConstraintLayout its constrained box takes the image's aspect
 * ratio, so that the views laid over it cover the image exactly.
 */
class PreviewImageView(context: Context) : AppCompatImageView(context) {
    init {
        scaleType = ScaleType.FIT_CENTER
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        val params = layoutParams as? ConstraintLayout.LayoutParams ?: return
        if (drawable == null || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return
        val ratio = "${drawable.intrinsicWidth}:${drawable.intrinsicHeight}"
        if (params.dimensionRatio != ratio) {
            params.dimensionRatio = ratio
            layoutParams = params
        }
    }
}
