// Stand-in for Android-Image-Cropper 2.8 (not served): a small working replacement.
// CropImage.activity() starts CropImageActivity (which the app's manifest has to declare) for result
// 203: it asks for an image (ACTION_GET_CONTENT), lets the user place the crop rectangle and returns
// the cropped JPEG's Uri, or result code 204 with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    static final String EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_TITLE = "CROP_IMAGE_EXTRA_TITLE";

    private CropImage() {
    }

    /** Starts with picking an image. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result that CropImageActivity put in data, or null. */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? (ActivityResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    public static final class ActivityBuilder {
        private final Intent extras = new Intent();

        private ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            extras.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        /** Fixes the crop rectangle to aspectRatioX : aspectRatioY. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
            extras.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            extras.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence activityTitle) {
            extras.putExtra(EXTRA_TITLE, activityTitle);
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(extras);
            intent.setClass(context, CropImageActivity.class);
            return intent;
        }

        /** Starts CropImageActivity for result CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult implements Parcelable {
        private final Uri originalUri;
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri originalUri, Uri uri, Exception error) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        /** The cropped image (a JPEG in the app's cache), or null on error. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(originalUri, flags);
            dest.writeParcelable(uri, flags);
            dest.writeSerializable(error);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                ClassLoader loader = Uri.class.getClassLoader();
                Uri original = in.readParcelable(loader);
                Uri uri = in.readParcelable(loader);
                return new ActivityResult(original, uri, (Exception) in.readSerializable());
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
