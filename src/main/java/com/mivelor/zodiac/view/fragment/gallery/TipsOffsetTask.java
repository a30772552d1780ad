/*
 * Posted as a Runnable, it lifts the tips view by an amount worked out from how tall the image is
 * drawn at full screen width. AppHelper supplies the screen width and the dp conversion, and the
 * app resources supply the margin.
 */
package com.mivelor.zodiac.view.fragment.gallery;

import android.view.View;

import app.analytics.AppHelper;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;

import kotlin.jvm.internal.Intrinsics;

/**
 * Moves the tooltip up relative to the displayed image height once layout has run.
 */
public final class TipsOffsetTask implements Runnable {

    public final View tips;
    public final int imageWidth;
    public final int imageHeight;

    /**
     * The arguments come height first, then width, then the view, which is not the order of the
     * fields.
     */
    public TipsOffsetTask(int imageHeight, int imageWidth, View tips) {
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.tips = tips;
    }

    @Override
    public final void run() {
        // The fragment already did this same division before posting, so imageWidth is not zero
        // here.
        int screenWidth = (imageHeight * AppHelper.instance.getScreenWidth()) / imageWidth;
        int offset = AppHelper.instance.dpToPx(60.0f);
        float dimension = ZodiacApp.Companion.getInstance().getResources().getDimension(R.dimen.default_margin);
        View view = tips;
        Intrinsics.checkNotNullExpressionValue(view, "tips");
        View view2 = tips;
        Intrinsics.checkNotNullExpressionValue(view2, "tips");
        // Shifts up by h/2 - m/2 - 60dp - m, where h is the displayed image height and m the
        // default margin. For example, h 810, m 16 and 60dp = 180px give 405 - 8 - 180 - 16 =
        // 201px up.
        view.setTranslationY(view2.getTranslationY() - (((screenWidth / 2) - (dimension / 2.0f)) - ((float) offset) - dimension));
    }
}
