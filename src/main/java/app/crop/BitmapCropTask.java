package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.lang.ref.WeakReference;

/**
 * Task to crop bitmap asynchronously from the UI thread.
 */
public final class BitmapCropTask extends AsyncTask<Void, Void, BitmapCropTask.CropResult> {

    /**
     * Normally exactly one of bitmap, uri or error is set. When there is nothing to crop, all
     * three are null.
     */
    public static final class CropResult {
        public final Bitmap bitmap;

        public final Uri uri;

        public final Exception error;

        public final int sampleSize;

        public CropResult(Bitmap bitmap, int sampleSize) {
            this.bitmap = bitmap;
            this.uri = null;
            this.error = null;
            this.sampleSize = sampleSize;
        }

        public CropResult(Uri uri, int sampleSize) {
            this.bitmap = null;
            this.uri = uri;
            this.error = null;
            this.sampleSize = sampleSize;
        }

        /**
         * Error results always report sampleSize 1 and carry neither a bitmap nor a uri.
         */
        public CropResult(Exception error, boolean hasUri) {
            this.bitmap = null;
            this.uri = null;
            this.error = error;
            this.sampleSize = 1;
        }
    }

    /**
     * Use a WeakReference to ensure the ImageView can be garbage collected
     */
    public final WeakReference<CropImageView> viewRef;

    /**
     * The context of the cropping request
     */
    public final Context context;

    /**
     * The Android URI of the image to load
     */
    public final Uri uri;

    /**
     * The bitmap to crop
     */
    public final Bitmap bitmap;

    /**
     * The positions of the corners when the image was loaded
     */
    public final float[] cropPoints;

    /**
     * The degrees the image was rotated after loading
     */
    public final int degreesRotated;

    /**
     * The original width of the image when loaded (after sampling)
     */
    public final int sampleWidth;

    /**
     * The original height of the image when loaded (after sampling)
     */
    public final int sampleHeight;

    /**
     * Required cropping width if crop is needed to output image of specific size
     */
    public final int reqWidth;

    /**
     * Required cropping height if crop is needed to output image of specific size
     */
    public final int reqHeight;

    public final boolean flipHorizontally;

    public final int flipVertically;

    public final int maxSampleSize;

    /**
     * Determine orientation of image by its EXIF and flip if required
     */
    public final boolean honorExif;

    /**
     * Determine to use subsampling to decode image in case of large image
     */
    public final boolean useSubsampling;

    /**
     * Optional save uri to save the result image
     */
    public final Uri saveUri;

    /**
     * The format to use when saving the cropped image.
     */
    public final Bitmap.CompressFormat saveFormat;

    /**
     * The quality (if format supports) to use when saving the image (0-100)
     */
    public final int saveQuality;

    public final CropImageView.RequestSizeOptions callback;

    /**
     * Create crop bitmap task for the given bitmap.
     */
    public BitmapCropTask(
            CropImageView cropImageView,
            Bitmap bitmap,
            float[] cropPoints,
            int degreesRotated,
            boolean flipHorizontally,
            int flipVertically,
            int maxSampleSize,
            int reqWidth,
            int reqHeight,
            boolean honorExif,
            boolean useSubsampling,
            CropImageView.RequestSizeOptions callback,
            Uri saveUri,
            Bitmap.CompressFormat saveFormat,
            int saveQuality) {

        // The view is held weakly and its context is captured now, so the background step uses
        // only the context. cropImageView must be non-null here.
        this.viewRef = new WeakReference<>(cropImageView);
        this.context = cropImageView.getContext();
        this.bitmap = bitmap;
        this.cropPoints = cropPoints;
        this.uri = null;
        this.degreesRotated = degreesRotated;
        this.flipHorizontally = flipHorizontally;
        this.flipVertically = flipVertically;
        this.maxSampleSize = maxSampleSize;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.honorExif = honorExif;
        this.useSubsampling = useSubsampling;
        this.callback = callback;
        this.saveUri = saveUri;
        this.saveFormat = saveFormat;
        this.saveQuality = saveQuality;
        // An in-memory bitmap has no sampled size, so both are 0. uri stays null, which sends
        // doInBackground down the bitmap path.
        this.sampleWidth = 0;
        this.sampleHeight = 0;
    }

    /**
     * Create crop bitmap task for the given Android URI.
     */
    public BitmapCropTask(
            CropImageView cropImageView,
            Uri uri,
            float[] cropPoints,
            int degreesRotated,
            int sampleWidth,
            int sampleHeight,
            boolean flipHorizontally,
            int flipVertically,
            int maxSampleSize,
            int reqWidth,
            int reqHeight,
            boolean honorExif,
            boolean useSubsampling,
            CropImageView.RequestSizeOptions callback,
            Uri saveUri, Bitmap.CompressFormat saveFormat,
            int saveQuality) {

        this.viewRef = new WeakReference<>(cropImageView);
        this.context = cropImageView.getContext();
        this.uri = uri;
        this.cropPoints = cropPoints;
        this.degreesRotated = degreesRotated;
        this.flipHorizontally = flipHorizontally;
        this.flipVertically = flipVertically;
        this.maxSampleSize = maxSampleSize;
        this.sampleWidth = sampleWidth;
        this.sampleHeight = sampleHeight;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.honorExif = honorExif;
        this.useSubsampling = useSubsampling;
        this.callback = callback;
        this.saveUri = saveUri;
        this.saveFormat = saveFormat;
        this.saveQuality = saveQuality;
        // bitmap stays null, which sends doInBackground down the uri path.
        this.bitmap = null;
    }

    /**
     * Crop the image in the background.
     *
     * @param params ignored
     * @return the decoded bitmap data
     */
    @Override
    public CropResult doInBackground(Void... params) {
        // Any exception from cropping or saving becomes an error result instead of escaping the
        // task.
        try {
            // A task cancelled before it starts returns null, which onPostExecute ignores.
            if (!isCancelled()) {
                CropUtils.SampledBitmap sampledBitmap;
                // URI 관련된 파라미터들이 전달 된 경우
                if (uri != null) {
                    sampledBitmap =
                            CropUtils.cropAndSampleUri(
                                    context,
                                    uri,
                                    cropPoints,
                                    degreesRotated,
                                    sampleWidth,
                                    sampleHeight,
                                    flipHorizontally,
                                    flipVertically,
                                    maxSampleSize,
                                    reqWidth,
                                    reqHeight,
                                    honorExif,
                                    useSubsampling);
                    // Bitmap 객체가 생성되어 있는 경우
                } else if (bitmap != null) {
                    sampledBitmap =
                            CropUtils.cropAndSampleBitmap(
                                    bitmap,
                                    cropPoints,
                                    degreesRotated,
                                    flipHorizontally,
                                    flipVertically,
                                    maxSampleSize,
                                    honorExif,
                                    useSubsampling);
                } else {
                    // With neither source set, an empty result with sampleSize 1 is delivered
                    // rather than an error.
                    return new CropResult((Bitmap) null, 1);
                }

                // cropBitmap receives reqWidth, reqHeight and callback; the reported sampleSize
                // still comes from the first step.
                Bitmap bitmap =
                        CropUtils.cropBitmap(
                                sampledBitmap.bitmap, reqWidth, reqHeight,
                                callback);

                if (saveUri == null) {
                    return new CropResult(bitmap, sampledBitmap.sampleSize);
                } else {
                    // After saving, the bitmap is recycled and only saveUri is returned, so the
                    // result carries no bitmap.
                    CropUtils.saveBitmap(context, bitmap, saveUri, saveFormat, saveQuality);

                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                    return new CropResult(saveUri, sampledBitmap.sampleSize);
                }
            }
            return null;
        } catch (Exception e) {
            return new CropResult(e, saveUri != null);
        }
    }

    /**
     * Once complete, see if ImageView is still around and set bitmap.
     *
     * @param result the result of bitmap cropping
     */
    @Override
    public void onPostExecute(CropResult result) {
        // Null means the crop was cancelled before it ran, so there is nothing to deliver or
        // release.
        if (result != null) {
            boolean completeCalled = false;
            if (!isCancelled()) {
                CropImageView cropImageView = viewRef.get();
                if (cropImageView != null) {
                    completeCalled = true;
                    cropImageView.onImageCroppingAsyncComplete(result);
                }
            }
            // If the view is gone or the task was cancelled, nothing else holds this bitmap, so it
            // is recycled now rather than left for collection.
            if (!completeCalled && result.bitmap != null) {
                // fast release of unused bitmap
                result.bitmap.recycle();
            }
        }
    }
}
