package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.lang.ref.WeakReference;

/**
 * Task to load bitmap asynchronously from the UI thread.
 */
public final class BitmapLoadTask extends AsyncTask<Void, Void, BitmapLoadTask.LoadResult> {

    public final static class LoadResult {
        /**
         * The original URI of the image that this task is loading.
         */
        public final Uri uri;

        public final Bitmap bitmap;

        // the sample size used to load the given bitmap
        public final int sampleSize;

        public final int rotation;

        public final Exception error;

        public LoadResult(Uri uri, Bitmap bitmap, int sampleSize, int rotateDegrees) {
            this.uri = uri;
            this.bitmap = bitmap;
            this.sampleSize = sampleSize;
            this.rotation = rotateDegrees;
            this.error = null;
        }

        public LoadResult(Uri uri, Exception error) {
            this.uri = uri;
            this.bitmap = null;
            this.sampleSize = 0;
            this.rotation = 0;
            this.error = error;
        }
    }

    /**
     * Use a WeakReference to ensure the CropImageView can be garbage collected
     */
    public final WeakReference<CropImageView> viewRef;

    /**
     * The Android URI that this task is currently loading.
     */
    public final Uri uri;

    /**
     * The context of the cropping request
     */
    public final Context context;

    /**
     * The required width of the cropping image.
     */
    public final int reqWidth;

    /**
     * The required height of the cropping image.
     */
    public final int reqHeight;

    /**
     * Create a new BitmapLoadTask for the given ImageView.
     */
    public BitmapLoadTask(CropImageView imageView, Uri uri) {
        this.uri = uri;
        this.viewRef = new WeakReference<>(imageView);
        this.context = imageView.getContext();
        // The target size is the screen in density-independent pixels. Example: density 3.0 on a
        // 1080x2340 screen gives 360x780. A density of 1 or less keeps the full pixel size, and
        // the int cast truncates.
        final float density = imageView.getResources().getDisplayMetrics().density;
        double densityAdj = density > 1 ? 1 / density : 1;
        this.reqWidth = (int) (imageView.getResources().getDisplayMetrics().widthPixels
                * densityAdj);
        this.reqHeight = (int) (imageView.getResources().getDisplayMetrics().heightPixels
                * densityAdj);
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Decode image in background.
     *
     * @param params ignored
     * @return the decoded bitmap data
     */
    @Override
    public LoadResult doInBackground(Void... params) {
        try {
            if (!isCancelled()) {

                CropUtils.SampledBitmap decodeResult =
                        CropUtils.loadSampledUri(context, uri, reqWidth, reqHeight);

                // A cancel during the decode skips EXIF rotation and returns null.
                if (!isCancelled()) {
                    CropUtils.RotatedBitmap rotateResult =
                            CropUtils.applyExifRotation(
                                    decodeResult.bitmap, context, uri);

                    // sampleSize comes from the decode step, rotation from the EXIF step.
                    return new LoadResult(uri, rotateResult.bitmap, decodeResult.sampleSize, rotateResult.degrees);
                }
            }
            return null;
        } catch (Exception e) {
            // Failures still carry the uri; sampleSize and rotation are 0.
            return new LoadResult(uri, e);
        }
    }

    /**
     * Once complete, see if ImageView is still around and set bitmap.
     *
     * @param result the result of bitmap loading
     */
    @Override
    public void onPostExecute(LoadResult result) {
        // Null means the task was cancelled before it produced anything.
        if (result != null) {
            boolean completeCalled = false;
            if (!isCancelled()) {
                CropImageView cropImageView = viewRef.get();
                if (cropImageView != null) {
                    completeCalled = true;
                    cropImageView.onSetImageUriAsyncComplete(result);
                }
            }
            // With the view collected or the task cancelled, the decoded bitmap has no other
            // holder, so it is recycled immediately.
            if (!completeCalled && result.bitmap != null) {
                // fast release of unused bitmap
                result.bitmap.recycle();
            }
        }
    }
}
