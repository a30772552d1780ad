/*
 * Text view that applies FontManager's medium typeface when constructed.
 */
package com.mivelor.zodiac.view.custom.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.typography.FontManager;
import app.typography.FontManager.FontStyle;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class MediumTextView extends AppCompatTextView {

    public MediumTextView(@NotNull Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Intrinsics.checkNotNullParameter(context, "context");
        Typeface typeface = FontManager.INSTANCE.getTypeface(FontStyle.MEDIUM);
        // Captured after super() has applied the theme and XML attributes; reusing its style keeps
        // any bold or italic flag while the family becomes medium.
        Typeface typeface2 = getTypeface();
        Intrinsics.checkNotNullExpressionValue(typeface2, "typeface");
        setTypeface(typeface, typeface2.getStyle());
    }

    public MediumTextView(@NotNull Context context, AttributeSet attributeSet) {
        // Used by layout inflation; falls back to the platform textViewStyle attribute.
        this(context, attributeSet, android.R.attr.textViewStyle);
    }
}
