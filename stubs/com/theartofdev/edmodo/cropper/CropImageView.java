// Stand-in for Android-Image-Cropper's CropImageView (not served), under the names the screens call: shows an image and crops it to a centred box of the chosen ratio.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    public enum ScaleType { FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE }

    public enum CropShape { RECTANGLE, OVAL }

    public enum Guidelines { OFF, ON_TOUCH, ON }

    /** OnSetImageUriCompleteListener */
    public interface d_2 {
        void a(CropImageView view, Uri uri, Exception error);
    }

    /** OnCropImageCompleteListener */
    public interface f_2 {
        void a(CropImageView view, a_2 result);
    }

    /** CropResult */
    public static class a_2 {
        private final Bitmap bitmap;

        a_2(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final Paint framePaint = new Paint();
    private Bitmap bitmap;
    private int aspectX = 1, aspectY = 1;
    private boolean fixedAspectRatio;
    private boolean showCropOverlay = true;
    private d_2 uriListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(0xFFFFFFFF);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** Decodes the image off the main thread and shows it; the listener hears of the result. */
    public void setImageUriAsync(Uri uri) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap decoded = null;
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
                if (decoded == null) error = new IllegalArgumentException("Not an image: " + uri);
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = decoded;
            final Exception failure = error;
            main.post(() -> {
                bitmap = result;
                setImageBitmap(result);
                if (uriListener != null) uriListener.a(this, uri, failure);
            });
        }).start();
    }

    public void setScaleType(ScaleType scaleType) {
        setScaleType(ImageView.ScaleType.valueOf(scaleType.name()));
    }

    public void setCropShape(CropShape cropShape) {
    }

    public void setGuidelines(Guidelines guidelines) {
    }

    /** setAspectRatio: also fixes the ratio. */
    public void a(int x, int y) {
        setAspectRatio(x, y);
    }

    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        fixedAspectRatio = true;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        invalidate();
    }

    public boolean isFixAspectRatio() {
        return fixedAspectRatio;
    }

    public void setMultiTouchEnabled(boolean enabled) {
    }

    public void setShowCropOverlay(boolean show) {
        showCropOverlay = show;
        invalidate();
    }

    public void setShowProgressBar(boolean show) {
    }

    public void setAutoZoomEnabled(boolean enabled) {
    }

    public void setMaxZoom(int maxZoom) {
    }

    public void setOnSetImageUriCompleteListener(d_2 listener) {
        uriListener = listener;
    }

    public void setOnCropImageCompleteListener(f_2 listener) {
    }

    /** The crop box in image pixels: the whole image, or the largest centred box of the fixed ratio. */
    public Rect getCropRect() {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (!fixedAspectRatio) return new Rect(0, 0, w, h);
        int cw = w, ch = (int) ((long) w * aspectY / aspectX);
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * aspectX / aspectY);
        }
        int left = (w - cw) / 2, top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    public Bitmap getCroppedImage() {
        Rect r = getCropRect();
        return r == null ? null : Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect r = getCropRect();
        if (!showCropOverlay || r == null || getDrawable() == null) return;
        float[] m = new float[9];
        getImageMatrix().getValues(m);
        canvas.drawRect(m[2] + r.left * m[0], m[5] + r.top * m[4], m[2] + r.right * m[0], m[5] + r.bottom * m[4], framePaint);
    }
}
