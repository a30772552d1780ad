/*
 * NumberPicker that gives every TextView child FontManager's regular typeface at the moment it is
 * added.
 */
package com.mivelor.zodiac.view.custom.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.typography.FontManager;
import app.typography.FontManager.FontStyle;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class CustomNumberPicker extends NumberPicker {

    @Override
    public void addView(View view, int i, ViewGroup.LayoutParams layoutParams) {
        // The child is added first, then restyled; other view types pass through unchanged.
        // Children that the superclass adds during its own constructor also go through this
        // override, because Java dispatches virtually there.
        super.addView(view, i, layoutParams);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(FontManager.INSTANCE.getTypeface(FontStyle.REGULAR));
        }
    }

    public CustomNumberPicker(@NotNull Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public CustomNumberPicker(@NotNull Context context, AttributeSet attributeSet) {
        // Constructor chain: the two-argument form uses the numberPickerStyle attribute, the
        // three-argument form adds a zero style resource, and the four-argument form reaches the
        // superclass.
        this(context, attributeSet, android.R.attr.numberPickerStyle);
    }

    public CustomNumberPicker(@NotNull Context context, AttributeSet attributeSet, int i) {
        this(context, attributeSet, i, 0);
    }
}
