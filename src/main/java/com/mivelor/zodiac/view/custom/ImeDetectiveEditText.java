/*
 * Edit text that draws with FontManager's regular typeface while keeping the inherited style, and
 * forwards two events to optional Kotlin callbacks: keys seen before the input method, which the
 * callback may consume, and every size change.
 */
package com.mivelor.zodiac.view.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import app.typography.FontManager;
import app.typography.FontManager.FontStyle;

import com.mivelor.zodiac.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ImeDetectiveEditText extends AppCompatEditText {

    public Function2<? super Integer, ? super KeyEvent, Boolean> keyPreImeListener;
    /**
     * Receives the new width, new height, old width and old height, in the order onSizeChanged
     * gets them.
     */
    public Function4<? super Integer, ? super Integer, ? super Integer, ? super Integer, Unit> sizeChangedListener;

    public final void setSizeChangedListener(@NotNull Function4<? super Integer, ? super Integer, ? super Integer, ? super Integer, Unit> function4) {
        // A null listener is rejected here with an exception, whereas setKeyPreImeListener accepts
        // null to clear its callback.
        Intrinsics.checkNotNullParameter(function4, "listener");
        sizeChangedListener = function4;
    }

    /**
     * A true result from the callback consumes the key; false, or no callback, falls through to
     * the platform handling.
     */
    @Override
    public boolean onKeyPreIme(int keyEventCode, KeyEvent keyEvent) {
        if (keyPreImeListener == null || !(keyPreImeListener.invoke(Integer.valueOf(keyEventCode), keyEvent)).booleanValue()) {
            return super.onKeyPreIme(keyEventCode, keyEvent);
        }
        return true;
    }

    @Override
    public void onSizeChanged(int i, int i2, int i3, int i4) {
        // Platform handling runs before the callback, and the callback's Unit result is ignored.
        super.onSizeChanged(i, i2, i3, i4);
        if (sizeChangedListener != null) {
            Unit invoke = sizeChangedListener.invoke(Integer.valueOf(i), Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i4));
        }
    }

    public final void setKeyPreImeListener(Function2<? super Integer, ? super KeyEvent, Boolean> function2) {
        keyPreImeListener = function2;
    }

    public ImeDetectiveEditText(@NotNull Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Intrinsics.checkNotNullParameter(context, "context");
        Typeface typeface = FontManager.INSTANCE.getTypeface(FontStyle.REGULAR);
        Typeface typeface2 = getTypeface();
        Intrinsics.checkNotNullExpressionValue(typeface2, "typeface");
        // Only the font family changes; passing the current style keeps bold or italic set through
        // XML attributes.
        setTypeface(typeface, typeface2.getStyle());
    }

    public ImeDetectiveEditText(@NotNull Context context, AttributeSet attributeSet) {
        // Defaults to the editTextStyle theme attribute.
        this(context, attributeSet, R.attr.editTextStyle);
    }
}
