/*
 * Decodes, crops, rotates, resizes and saves images, opening the uri anew through the content
 * resolver for each read. Sizes come from a bounds-only decode, sample sizes from
 * calculateSampleSize as powers of two, and crop rectangles from getRectFromPoints in the stored
 * image's pixels. rotateAndFlip and cropBitmap recycle a bitmap they replace, so a caller must not
 * use its input once a different bitmap comes back.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers for the crop tasks: sampled decoding, EXIF rotation, cropping by corner points,
 * resizing to a requested size and saving.
 */
public final class CropUtils {

    /**
     * A decoded bitmap and the sample size it was decoded with (1 for full size).
     */
    public static final class SampledBitmap {
        public final Bitmap bitmap;

        /**
         * The divisor used by the decode: 2 means the bitmap has half the stored width and half
         * the stored height.
         */
        public final int sampleSize;

        public SampledBitmap(Bitmap bitmap, int sampleSize) {
            this.bitmap = bitmap;
            this.sampleSize = sampleSize;
        }
    }

    /**
     * A bitmap and the degrees it was rotated by to match its EXIF orientation.
     */
    public static final class RotatedBitmap {
        public final Bitmap bitmap;

        public final int degrees;

        public RotatedBitmap(Bitmap bitmap, int degrees) {
            this.bitmap = bitmap;
            this.degrees = degrees;
        }
    }

    private CropUtils() {
    }

    /**
     * Decodes the image at uri with the largest power-of-two sample size that keeps it at least
     * reqWidth by reqHeight.
     */
    public static SampledBitmap loadSampledUri(Context context, Uri uri, int reqWidth, int reqHeight)
            throws IOException {
        BitmapFactory.Options bounds = decodeBounds(context, uri);
        // The image is read twice, first for its size and then for its pixels. A 4000×3000 image
        // asked for at 1000×700 gets sample 4 and decodes at 1000×750, because sample 8 would give
        // 500×375.
        int sampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight, 0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream stream = openStream(context, uri)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        // decodeStream returns null for data it cannot decode, and that is turned into an
        // IOException here.
        if (bitmap == null) {
            throw new IOException("Failed to decode image: " + uri);
        }
        return new SampledBitmap(bitmap, sampleSize);
    }

    /**
     * Rotates the bitmap by the orientation stored in the image's EXIF data. Without EXIF data, or
     * when it cannot be read, the bitmap is returned as it is with 0 degrees.
     */
    public static RotatedBitmap applyExifRotation(Bitmap bitmap, Context context, Uri uri) {
        // The EXIF data is read through a separate stream. A result of 0 degrees returns the input
        // untouched; any other angle recycles it.
        int degrees = readExifDegrees(context, uri);
        return new RotatedBitmap(rotateAndFlip(bitmap, degrees, false, false), degrees);
    }

    /**
     * Crops the image at uri to the bounding box of the corner points, which are given in the
     * sampleWidth by sampleHeight space of the loaded image. With useSubsampling the region is
     * decoded with a sample size that still covers reqWidth by reqHeight (at most maxSampleSize
     * when that is positive). The result is rotated by degreesRotated (plus the EXIF orientation
     * with honorExif) and flipped as asked.
     */
    public static SampledBitmap cropAndSampleUri(Context context, Uri uri, float[] cropPoints,
                                                 int degreesRotated, int sampleWidth, int sampleHeight,
                                                 boolean flipHorizontally, int flipVertically,
                                                 int maxSampleSize, int reqWidth, int reqHeight,
                                                 boolean honorExif, boolean useSubsampling)
            throws IOException {
        BitmapFactory.Options bounds = decodeBounds(context, uri);
        // A sampleWidth or sampleHeight of 0 or less means the points are already in the stored
        // image's pixels.
        int fullWidth = sampleWidth > 0 ? sampleWidth : bounds.outWidth;
        int fullHeight = sampleHeight > 0 ? sampleHeight : bounds.outHeight;
        Rect rect = getRectFromPoints(cropPoints, fullWidth, fullHeight);
        // The points may be in a scaled space; map the rectangle onto the stored image.
        if (fullWidth != bounds.outWidth || fullHeight != bounds.outHeight) {
            // Points given on a 1000-wide copy of a 4000-wide image scale by 4, so a left edge of
            // 100 becomes 400.
            float scaleX = bounds.outWidth / (float) fullWidth;
            float scaleY = bounds.outHeight / (float) fullHeight;
            rect.set(Math.round(rect.left * scaleX), Math.round(rect.top * scaleY),
                    Math.round(rect.right * scaleX), Math.round(rect.bottom * scaleY));
        }
        // The rectangle can also be empty after clamping: points lying wholly to the right of the
        // image make left greater than right.
        if (rect.isEmpty()) {
            throw new IllegalArgumentException("Empty crop area");
        }

        int sampleSize = 1;
        if (useSubsampling) {
            // Without a requested size the region's own size is the target, which always gives
            // sample 1 and keeps the region at full resolution.
            int width = reqWidth > 0 ? reqWidth : rect.width();
            int height = reqHeight > 0 ? reqHeight : rect.height();
            sampleSize = calculateSampleSize(rect.width(), rect.height(), width, height, maxSampleSize);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap region;
        try (InputStream stream = openStream(context, uri)) {
            // Only the rectangle is decoded, not the whole image. Recycling in finally frees the
            // decoder even when decodeRegion throws.
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);
            try {
                region = decoder.decodeRegion(rect, options);
            } finally {
                decoder.recycle();
            }
        }
        if (region == null) {
            throw new IOException("Failed to decode image region: " + uri);
        }

        // The rotation is applied after cropping, so the rectangle stays in unrotated stored
        // coordinates. EXIF degrees add to the caller's: 90 plus an EXIF 270 makes 360, which with
        // no flip leaves the region as it is.
        int degrees = degreesRotated + (honorExif ? readExifDegrees(context, uri) : 0);
        // flipVertically is an int read as a flag, and any non-zero value flips.
        Bitmap result = rotateAndFlip(region, degrees, flipHorizontally, flipVertically != 0);
        return new SampledBitmap(result, sampleSize);
    }

    /**
     * Crops an already decoded bitmap to the bounding box of the corner points, then rotates and
     * flips it. A decoded bitmap has no EXIF data and is not sampled again, so honorExif,
     * useSubsampling and maxSampleSize do not apply and the sample size is 1.
     */
    public static SampledBitmap cropAndSampleBitmap(Bitmap bitmap, float[] cropPoints, int degreesRotated,
                                                    boolean flipHorizontally, int flipVertically,
                                                    int maxSampleSize, boolean honorExif,
                                                    boolean useSubsampling) {
        // Here the points are in the bitmap's own pixels and are clamped to its size.
        Rect rect = getRectFromPoints(cropPoints, bitmap.getWidth(), bitmap.getHeight());
        if (rect.isEmpty()) {
            throw new IllegalArgumentException("Empty crop area");
        }
        Matrix matrix = new Matrix();
        // The rotation is about the bitmap's centre and the flip follows it. createBitmap applies
        // this matrix to the cropped area with filtering, and the input bitmap is not recycled
        // here.
        matrix.setRotate(degreesRotated, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        matrix.postScale(flipHorizontally ? -1 : 1, flipVertically != 0 ? -1 : 1);
        Bitmap result = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(),
                matrix, true);
        return new SampledBitmap(result, 1);
    }

    /**
     * Resizes the cropped bitmap to reqWidth by reqHeight: RESIZE_EXACT stretches to that size,
     * RESIZE_FIT scales to fit inside it, and RESIZE_INSIDE only scales down. Other options, or a
     * size of 0, keep the bitmap. A replaced bitmap is recycled.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int reqWidth, int reqHeight,
                                    CropImageView.RequestSizeOptions options) {
        // A null bitmap, a size of 0 or less, or a null option returns the input unchanged.
        if (bitmap == null || reqWidth <= 0 || reqHeight <= 0 || options == null) {
            return bitmap;
        }
        Bitmap resized = null;
        if (options == CropImageView.RequestSizeOptions.RESIZE_EXACT) {
            resized = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
        } else if (options == CropImageView.RequestSizeOptions.RESIZE_FIT
                || options == CropImageView.RequestSizeOptions.RESIZE_INSIDE) {
            // scale is the larger shrink factor of the two sides. 2000×1000 into 500×500 gives
            // max(4, 2) = 4, so the result is 500×250.
            float scale = Math.max(bitmap.getWidth() / (float) reqWidth, bitmap.getHeight() / (float) reqHeight);
            // RESIZE_INSIDE scales only when scale is above 1, while RESIZE_FIT also enlarges.
            // 200×100 into 500×500 gives scale 0.4: FIT makes it 500×250, and INSIDE keeps
            // 200×100.
            if (scale > 1 || options == CropImageView.RequestSizeOptions.RESIZE_FIT) {
                // Sides are truncated and kept at 1 pixel or more, so a very thin bitmap still
                // gets a valid size.
                resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() / scale)),
                        Math.max(1, (int) (bitmap.getHeight() / scale)), false);
            }
        }
        if (resized == null) {
            return bitmap;
        }
        // The source is recycled only when a different bitmap came back, so a source returned as
        // the result stays usable.
        if (resized != bitmap) {
            bitmap.recycle();
        }
        return resized;
    }

    /**
     * Writes the bitmap to uri in the given format and quality.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, Uri uri,
                                  Bitmap.CompressFormat format, int quality) throws IOException {
        // A null output stream becomes a FileNotFoundException. Try-with-resources closes the
        // stream after compress.
        try (OutputStream stream = context.getContentResolver().openOutputStream(uri)) {
            if (stream == null) {
                throw new FileNotFoundException("Cannot write to " + uri);
            }
            bitmap.compress(format, quality, stream);
        }
    }

    /**
     * A null from openInputStream becomes a FileNotFoundException. Each call opens a new stream
     * that the caller must close.
     */
    private static InputStream openStream(Context context, Uri uri) throws FileNotFoundException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) {
            throw new FileNotFoundException("Cannot read " + uri);
        }
        return stream;
    }

    private static BitmapFactory.Options decodeBounds(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled and no pixels are decoded; a width or height of 0
        // or less means the data is not an image.
        options.inJustDecodeBounds = true;
        try (InputStream stream = openStream(context, uri)) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        return options;
    }

    /**
     * The largest power of two that keeps width by height at least reqWidth by reqHeight, capped
     * at maxSampleSize when that is positive.
     */
    private static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight, int maxSampleSize) {
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Each doubling must keep both sides at or above the request. 3000×2000 asked for at
            // 1000×1000 gives 2, because 4 would make the width 750. A request of 0 or less keeps
            // 1.
            while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight
                    && (maxSampleSize <= 0 || sampleSize * 2 <= maxSampleSize)) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * The bounding box of the corner points (x, y pairs), clamped to width by height.
     */
    private static Rect getRectFromPoints(float[] points, int width, int height) {
        // The extremes start at their widest so the first point sets all four sides. An array with
        // fewer than two values leaves them there, which clamps to an empty Rect. A trailing odd
        // value is ignored.
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < points.length; i += 2) {
            left = Math.min(left, points[i]);
            right = Math.max(right, points[i]);
            top = Math.min(top, points[i + 1]);
            bottom = Math.max(bottom, points[i + 1]);
        }
        // The values are rounded to whole pixels, with left and top clamped at 0 and right and
        // bottom at the given size. Points from (-5, 10) to (120, 80) in a 100×100 image give (0,
        // 10, 100, 80).
        return new Rect(
                Math.max(0, Math.round(left)),
                Math.max(0, Math.round(top)),
                Math.min(width, Math.round(right)),
                Math.min(height, Math.round(bottom)));
    }

    /**
     * A failure to open or parse counts as 0 degrees. Mirrored orientations fall to the default
     * and also give 0.
     */
    private static int readExifDegrees(Context context, Uri uri) {
        try (InputStream stream = openStream(context, uri)) {
            int orientation = new ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the same bitmap when there is nothing to do; otherwise a new one, and the source is
     * recycled.
     */
    private static Bitmap rotateAndFlip(Bitmap bitmap, int degrees, boolean flipHorizontally, boolean flipVertically) {
        // The angle is taken modulo 360, so 360 or -360 with no flip returns the input unchanged
        // and not recycled.
        if (degrees % 360 == 0 && !flipHorizontally && !flipVertically) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // createBitmap sizes its result to the transformed bounds, so a 90 or 270 degree rotation
        // swaps width and height.
        matrix.setRotate(degrees);
        matrix.postScale(flipHorizontally ? -1 : 1, flipVertically ? -1 : 1);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        // Only a distinct result leads to recycling, so the caller's bitmap stays alive if
        // createBitmap hands it back.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
