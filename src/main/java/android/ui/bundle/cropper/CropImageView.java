package android.ui.bundle.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Shows a bitmap fitted into the view and a crop window over it, which the user draws by dragging
 * a finger across the picture. The crop window and the whole image are given in the bitmap's
 * pixels. By default the area outside the window is shaded; with the shadow reversed the window
 * itself is (to mark an area to erase).
 */
public class CropImageView extends View {

    private Bitmap bitmap;
    private final Rect cropRect = new Rect();
    private int aspectRatioX, aspectRatioY;
    private boolean autoZoomEnabled = true;
    private boolean overlayShadowReverse;
    private int minCropWidth, minCropHeight;
    private float downX, downY;
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final RectF imageBounds = new RectF();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(Color.parseColor("#99000000"));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** A new image: the crop window starts at the middle, 10% in from each edge. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            int dx = bitmap.getWidth() / 10, dy = bitmap.getHeight() / 10;
            cropRect.set(dx, dy, bitmap.getWidth() - dx, bitmap.getHeight() - dy);
            applyAspectRatio();
        }
        invalidate();
    }

    public Rect getCropRect() {
        return bitmap == null ? null : new Rect(cropRect);
    }

    public Rect getWholeImageRect() {
        return bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public void setMinCropResultSize(int minCropWidth, int minCropHeight) {
        this.minCropWidth = minCropWidth;
        this.minCropHeight = minCropHeight;
    }

    public void clearAspectRatio() {
        aspectRatioX = 0;
        aspectRatioY = 0;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        applyAspectRatio();
        invalidate();
    }

    public void setOverlayShadowReverse(boolean overlayShadowReverse) {
        this.overlayShadowReverse = overlayShadowReverse;
        invalidate();
    }

    /** Shrinks the window's width or height, keeping its top-left corner, to the fixed ratio. */
    private void applyAspectRatio() {
        if (aspectRatioX <= 0 || aspectRatioY <= 0 || cropRect.isEmpty()) {
            return;
        }
        int height = cropRect.width() * aspectRatioY / aspectRatioX;
        if (height <= cropRect.height()) {
            cropRect.bottom = cropRect.top + height;
        } else {
            cropRect.right = cropRect.left + cropRect.height() * aspectRatioX / aspectRatioY;
        }
    }

    /** Where the bitmap is drawn: fitted into the view and centred. */
    private float updateImageBounds() {
        float scale = Math.min(getWidth() * 1f / bitmap.getWidth(), getHeight() * 1f / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2, top = (getHeight() - bitmap.getHeight() * scale) / 2;
        imageBounds.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        return scale;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = updateImageBounds();
        canvas.drawBitmap(bitmap, null, imageBounds, null);
        RectF crop = new RectF(imageBounds.left + cropRect.left * scale, imageBounds.top + cropRect.top * scale,
                imageBounds.left + cropRect.right * scale, imageBounds.top + cropRect.bottom * scale);
        if (overlayShadowReverse) {
            canvas.drawRect(crop, shadePaint);
        } else {
            canvas.drawRect(imageBounds.left, imageBounds.top, imageBounds.right, crop.top, shadePaint);
            canvas.drawRect(imageBounds.left, crop.bottom, imageBounds.right, imageBounds.bottom, shadePaint);
            canvas.drawRect(imageBounds.left, crop.top, crop.left, crop.bottom, shadePaint);
            canvas.drawRect(crop.right, crop.top, imageBounds.right, crop.bottom, shadePaint);
        }
        canvas.drawRect(crop, borderPaint);
    }

    /** Down marks one corner of the new window, and the finger drags out the opposite one. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float scale = updateImageBounds();
        float x = Math.max(0, Math.min((event.getX() - imageBounds.left) / scale, bitmap.getWidth()));
        float y = Math.max(0, Math.min((event.getY() - imageBounds.top) / scale, bitmap.getHeight()));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        cropRect.set((int) Math.min(downX, x), (int) Math.min(downY, y), (int) Math.max(downX, x), (int) Math.max(downY, y));
        cropRect.right = Math.min(bitmap.getWidth(), Math.max(cropRect.right, cropRect.left + minCropWidth));
        cropRect.bottom = Math.min(bitmap.getHeight(), Math.max(cropRect.bottom, cropRect.top + minCropHeight));
        applyAspectRatio();
        invalidate();
        return true;
    }
}
