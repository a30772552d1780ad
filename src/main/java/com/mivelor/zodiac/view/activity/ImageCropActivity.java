/*
 * Lets the user crop an image given by URI and save it as the profile's custom avatar. onCreate
 * loads the "arg_image_uri" extra into the crop widget and wires the cancel and save buttons. Save
 * runs cropAndSave: it shows a saving status, crops, scales down to at most 320px wide, saves
 * through UserProfile, logs a click event and finishes. A failure logs the throwable, hides the
 * status and shows a long toast.
 */
package com.mivelor.zodiac.view.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.config.ViewIds;
import app.profile.UserProfile;
import app.ui.activity.ImmersiveActivity;
import app.analytics.AnalyticsLogger;

import com.mivelor.zodiac.view.custom.typeface.MediumTextView;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.HashMap;
import java.util.Objects;

public final class ImageCropActivity extends ImmersiveActivity {

    /**
     * Map from boxed view id to the View found for it, created lazily and filled only by
     * findCachedView.
     */
    public HashMap viewCache;

    /**
     * Static entry called by the save button's listener; it only forwards to cropAndSave.
     */
    public static final void cropAndSaveFromClick(final ImageCropActivity activity) {
        activity.cropAndSave();
    }

    /**
     * An exception from cropping, scaling or saving is caught below. It is logged, the status
     * layout is hidden and a failure toast is shown. The activity then stays open so the user can
     * try again.
     */
    public final void cropAndSave() {
        final String saving = this.getString(com.mivelor.zodiac.R.string.saving);
        this.showStatus(saving);
        try {
            final CropImageView cropImageView = (CropImageView) this.findCachedView(ViewIds.image_crop_widget);
            final Bitmap croppedImage = cropImageView.getCroppedImage();
            final Bitmap scaleBitmap = this.scaleBitmap(croppedImage);
            UserProfile.INSTANCE.saveCustomAvatar(scaleBitmap);
            this.reportSaveAndFinish();
        } catch (final Exception th) {
            AnalyticsLogger.INSTANCE.logThrowable(th);
            String s2 = this.getString(com.mivelor.zodiac.R.string.saving_image_failed);
            this.showStatusMessage(s2);
        }
    }

    /**
     * Only the width is checked. A 640x480 image scales by 0.5 to 320x240, keeping its aspect
     * ratio.
     */
    public final Bitmap scaleBitmap(Bitmap createBitmap) {
        // Images wider than 320px are scaled down to 320px wide
        if (createBitmap.getWidth() <= 320.0f) {
            return createBitmap;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postScale(320.0f / createBitmap.getWidth(), 320.0f / createBitmap.getWidth());
            Bitmap createdBitmap = Bitmap.createBitmap(createBitmap, 0, 0, createBitmap.getWidth(), createBitmap.getHeight(), matrix, false);
            // The source bitmap is recycled once the scaled copy exists, so a caller must not use
            // the bitmap it passed in after a scaled result comes back.
            createBitmap.recycle();
            return createdBitmap;
        } catch (final Exception th) {
            AnalyticsLogger.INSTANCE.logThrowable(th);
            String s2 = getString(com.mivelor.zodiac.R.string.saving_image_failed);
            this.showStatusMessage(s2);
            // On failure the toast has already been shown when null is returned.
            return null;
        }
    }

    public final void reportSaveAndFinish() {
        AnalyticsLogger.INSTANCE.logEventMap("cta_click", kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("click", "custom_avatar")));
        finish();
    }

    /**
     * Shows the status overlay with the given text. showStatusMessage is its counterpart: it hides
     * the overlay and reports its text as a long toast.
     */
    public final void showStatus(final String s) {
        LinearLayout linearLayout = (LinearLayout) this.findCachedView(ViewIds.image_crop_status_layout);
        show(linearLayout);
        MediumTextView mediumTextView = (MediumTextView) this.findCachedView(ViewIds.image_crop_status_text);
        mediumTextView.setText(s);
    }

    public final void showStatusMessage(final String s) {
        LinearLayout linearLayout = (LinearLayout) this.findCachedView(ViewIds.image_crop_status_layout);
        hide(linearLayout);
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Caches view lookups by id; an id whose lookup found nothing is looked up again on each call.
     */
    public View findCachedView(final int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View findViewById = (View) this.viewCache.get(Integer.valueOf(id));
        if (findViewById == null) {
            findViewById = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), findViewById);
        }
        return findViewById;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(com.mivelor.zodiac.R.layout.activity_image_crop);
        try {
            // A missing extra makes requireNonNull throw, which is caught below: a toast is shown
            // and the activity finishes. The crop widget loads the image asynchronously.
            Uri parcelableExtra = (Uri) this.getIntent().getParcelableExtra("arg_image_uri");
            ((CropImageView) findCachedView(ViewIds.image_crop_widget)).setImageUriAsync(Objects.requireNonNull(parcelableExtra));
        } catch (Exception th) {
            Toast.makeText(this, "failed to load image, please try again.", Toast.LENGTH_LONG).show();
            this.finish();
        }
        ((LinearLayout) this.findCachedView(ViewIds.image_crop_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ImageCropActivity.this.finish();
                }
            });
        ((LinearLayout) this.findCachedView(ViewIds.image_crop_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageCropActivity.cropAndSaveFromClick(ImageCropActivity.this);
            }
        });
    }
}
