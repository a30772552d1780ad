/*
 * ViewPager whose touch paging can be switched off: while swipable is false, both touch hooks
 * return false without reaching ViewPager, so drags never turn pages, yet code can still change
 * pages.
 */
package com.mivelor.zodiac.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class NoSwipePager extends ViewPager {

    /**
     * Java default is false, so a new pager ignores swipes until setSwipable(true) is called.
     */
    public boolean swipable;

    @Override
    public boolean onInterceptTouchEvent(@NotNull MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        return swipable ? super.onInterceptTouchEvent(motionEvent) : false;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return swipable ? super.onTouchEvent(motionEvent) : false;
    }

    public final void setSwipable(boolean z) {
        swipable = z;
    }

    public NoSwipePager(@NotNull Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
    }
}
