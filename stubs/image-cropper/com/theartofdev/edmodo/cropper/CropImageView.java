// Stand-in for Android-Image-Cropper 2.8 (not served): a small working replacement.
// The view shows a bitmap fitted to its bounds with a crop rectangle over it (the whole image unless
// an aspect ratio or a rectangle is set); one finger moves the rectangle. getCroppedImage returns the
// part of the bitmap inside it. Loading and cropping go through the cropper's internals the app carries
// (app.crop: BitmapLoadTask and CropUtils), as the library's own view does.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class CropImageView extends FrameLayout {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    public enum RequestSizeOptions {
        NONE, SAMPLING, RESIZE_INSIDE, RESIZE_FIT, RESIZE_EXACT
    }

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix imageMatrix = new Matrix();
    private final RectF shown = new RectF();

    private Bitmap bitmap;
    private Uri imageUri;
    /** In bitmap pixels; null means the whole image. */
    private RectF cropRect;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private int aspectRatioX;
    private int aspectRatioY;
    private boolean touching;
    private float lastX;
    private float lastY;
    private WeakReference<app.crop.BitmapLoadTask> loadTask;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        shadePaint.setColor(0xAA000000);
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(0xAAFFFFFF);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(density);
        guidePaint.setColor(0x66FFFFFF);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** Fixes the crop rectangle to this width : height ratio (centred, as large as fits). */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        resetCropRect();
    }

    public void setImageBitmap(Bitmap bitmap) {
        app.crop.BitmapLoadTask running = loadTask != null ? loadTask.get() : null;
        if (running != null) running.cancel(true);
        this.imageUri = null;
        show(bitmap);
    }

    private void show(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
    }

    /** Decodes the image off the main thread with the cropper's load task (app.crop.BitmapLoadTask: sampled to the screen, EXIF-rotated). */
    public void setImageUriAsync(final Uri uri) {
        app.crop.BitmapLoadTask running = loadTask != null ? loadTask.get() : null;
        if (running != null) running.cancel(true);
        app.crop.BitmapLoadTask task = new app.crop.BitmapLoadTask(this, uri);
        loadTask = new WeakReference<>(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The Uri the shown image was loaded from, or null. */
    public Uri getImageUri() {
        return imageUri;
    }

    /** Shows the image an app.crop.BitmapLoadTask (the cropper's load task) decoded. */
    public void onSetImageUriAsyncComplete(app.crop.BitmapLoadTask.LoadResult result) {
        if (result.error != null || result.bitmap == null) {
            Log.w("CropImageView", "failed to load " + result.uri, result.error);
            return;
        }
        imageUri = result.uri;
        show(result.bitmap);
    }

    /** End of an app.crop.BitmapCropTask; this stand-in has no crop-complete listener to tell. */
    public void onImageCroppingAsyncComplete(app.crop.BitmapCropTask.CropResult result) {
        if (result.error != null) Log.w("CropImageView", "failed to crop", result.error);
    }

    /** The crop rectangle in image pixels, or null with no image. */
    public Rect getCropRect() {
        if (bitmap == null) return null;
        RectF r = cropRect != null ? cropRect : new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int left = Math.round(r.left);
        int top = Math.round(r.top);
        Rect out = new Rect(left, top, left + Math.round(r.width()), top + Math.round(r.height()));
        if (!out.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) out.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return out;
    }

    /** Sets the crop rectangle in image pixels; null means the whole image. */
    public void setCropRect(Rect rect) {
        cropRect = rect == null ? null : new RectF(rect);
        invalidate();
    }

    /** The part of the image inside the crop rectangle, or null with no image. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Rect r = getCropRect();
        if (r.width() <= 0 || r.height() <= 0) return null;
        float[] corners = {r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
        Bitmap cropped = app.crop.CropUtils.cropAndSampleBitmap(bitmap, corners, 0, false, 0, 0, false, false).bitmap;
        // The whole image comes back as the shown bitmap itself; the caller may recycle what it gets.
        return cropped != bitmap ? cropped : bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
    }

    private void resetCropRect() {
        if (bitmap == null || aspectRatioX <= 0 || aspectRatioY <= 0) {
            cropRect = null;
        } else {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            float ratio = (float) aspectRatioX / aspectRatioY;
            float cw = Math.min(w, h * ratio);
            float ch = cw / ratio;
            cropRect = new RectF((w - cw) / 2f, (h - ch) / 2f, (w + cw) / 2f, (h + ch) / 2f);
        }
        invalidate();
    }

    private boolean layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return false;
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(availW / bitmap.getWidth(), availH / bitmap.getHeight());
        float dx = getPaddingLeft() + (availW - bitmap.getWidth() * scale) / 2f;
        float dy = getPaddingTop() + (availH - bitmap.getHeight() * scale) / 2f;
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(dx, dy);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!layoutImage()) return;
        canvas.drawBitmap(bitmap, imageMatrix, imagePaint);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(image);
        shown.set(cropRect != null ? cropRect : new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        imageMatrix.mapRect(shown);
        canvas.drawRect(image.left, image.top, image.right, shown.top, shadePaint);
        canvas.drawRect(image.left, shown.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, shown.top, shown.left, shown.bottom, shadePaint);
        canvas.drawRect(shown.right, shown.top, image.right, shown.bottom, shadePaint);
        canvas.drawRect(shown, borderPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = shown.left + shown.width() * i / 3f;
                float y = shown.top + shown.height() * i / 3f;
                canvas.drawLine(x, shown.top, x, shown.bottom, guidePaint);
                canvas.drawLine(shown.left, y, shown.right, y, guidePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || cropRect == null || !layoutImage()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                lastX = event.getX();
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float[] values = new float[9];
                imageMatrix.getValues(values);
                float scale = values[Matrix.MSCALE_X];
                float dx = (event.getX() - lastX) / scale;
                float dy = (event.getY() - lastY) / scale;
                lastX = event.getX();
                lastY = event.getY();
                dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
                dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
                cropRect.offset(dx, dy);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
