// Stand-in for Android-Image-Cropper 2.8 (not served): a small working replacement.
// The view shows a bitmap fitted to its bounds with a crop rectangle over it (the whole image unless
// an aspect ratio or a rectangle is set); one finger moves the rectangle. getCroppedImage returns the
// part of the bitmap inside it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends FrameLayout {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    public enum RequestSizeOptions {
        NONE, SAMPLING, RESIZE_INSIDE, RESIZE_FIT, RESIZE_EXACT
    }

    /** Longest side a loaded image keeps, in pixels. */
    private static final int MAX_SIDE = 2048;

    private final Handler main = new Handler(Looper.getMainLooper());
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
    private int loadGeneration;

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
        loadGeneration++;
        this.imageUri = null;
        show(bitmap);
    }

    private void show(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
    }

    /** Decodes the image off the main thread (scaled down to at most 2048 px a side, EXIF-rotated). */
    public void setImageUriAsync(final Uri uri) {
        final int generation = ++loadGeneration;
        final Context context = getContext().getApplicationContext() != null ? getContext().getApplicationContext() : getContext();
        new Thread(() -> {
            Bitmap decoded = null;
            try {
                decoded = decode(context, uri);
            } catch (IOException | RuntimeException e) {
                Log.w("CropImageView", "failed to load " + uri, e);
            }
            final Bitmap result = decoded;
            main.post(() -> {
                if (generation != loadGeneration) return;
                imageUri = uri;
                show(result);
            });
        }, "crop-image-load").start();
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= MAX_SIDE || bounds.outHeight / (sample * 2) >= MAX_SIDE) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = open(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("not an image: " + uri);
        int degrees = 0;
        try (InputStream in = open(context, uri)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        } catch (IOException | RuntimeException ignored) {
        }
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.setRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
        }
        return bitmap;
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException("cannot open " + uri);
        return in;
    }

    /** The Uri the shown image was loaded from, or null. */
    public Uri getImageUri() {
        return imageUri;
    }

    /** Shows the image an app.crop.BitmapLoadTask (the cropper's load task) decoded. */
    public void onSetImageUriAsyncComplete(app.crop.BitmapLoadTask.LoadResult result) {
        loadGeneration++;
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
        if (r.left == 0 && r.top == 0 && r.width() == bitmap.getWidth() && r.height() == bitmap.getHeight())
            return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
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
