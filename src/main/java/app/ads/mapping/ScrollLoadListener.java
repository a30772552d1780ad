/*
 * Drives loading of further items from scroll and touch events. Each scroll change is passed to
 * onScrollListener. Past three quarters of the scrollable range, and only in IDLE, the state moves
 * to BUSY and onLoadMore runs. The listener itself only ever moves IDLE to BUSY, so the caller
 * must use setState to set IDLE after a load, FAIL after an error, or DONE at the end. In FAIL,
 * lifting a finger calls onLoadMore again.
 */
package app.ads.mapping;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Intrinsics;

public final class ScrollLoadListener implements View.OnScrollChangeListener, View.OnTouchListener {
    public kotlin.jvm.functions.Function0<kotlin.Unit> onLoadMore;
    public kotlin.jvm.functions.Function5<? super View, ? super Integer, ? super Integer, ? super Integer, ? super Integer, kotlin.Unit> onScrollListener;
    /**
     * Gates loading. Scrolling triggers a load only from IDLE, so BUSY, FAIL and DONE all block
     * it.
     */
    public ScrollState state;

    public enum ScrollState {
        IDLE,
        FAIL,
        BUSY,
        DONE
    }

    /**
     * The default for onLoadMore, so the callback is never null before setOnLoadMore is called.
     */
    public static final class NoOpLoadAction extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
        public static final NoOpLoadAction INSTANCE = new NoOpLoadAction();

        public NoOpLoadAction() {
            super(0);
        }

        public final void doNothing() {
        }

        @Override
        public kotlin.Unit invoke() {
            doNothing();
            return kotlin.Unit.INSTANCE;
        }
    }


    /**
     * The default for onScrollListener. It only checks that the view is not null and does nothing
     * else.
     */
    static final class NoOpScrollAction extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements Function5<View, Integer, Integer, Integer, Integer, kotlin.Unit> {
        public static final NoOpScrollAction INSTANCE = new NoOpScrollAction();

        public NoOpScrollAction() {
            super(5);
        }

        public final void onScrollIgnored(View view, int i2, int i3, int i4, int i5) {
            Intrinsics.checkNotNullParameter(view, "<anonymous parameter 0>");
        }

        @Override
        public kotlin.Unit invoke(View view, Integer num, Integer num2, Integer num3, Integer num4) {
            onScrollIgnored(view, num.intValue(), num2.intValue(), num3.intValue(), num4.intValue());
            return kotlin.Unit.INSTANCE;
        }
    }

    public ScrollLoadListener() {
        this.onScrollListener = NoOpScrollAction.INSTANCE;
        this.onLoadMore = NoOpLoadAction.INSTANCE;
        this.state = ScrollState.IDLE;
    }

    public final ScrollState getState() {
        return this.state;
    }

    /**
     * This runs the callback without touching state, so a direct call does not set BUSY.
     */
    public final void triggerLoadMore() {
        this.onLoadMore.invoke();
    }

    public final void setOnLoadMore(kotlin.jvm.functions.Function0<kotlin.Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.onLoadMore = callback;
    }

    public final void setState(ScrollState scrollState) {
        Intrinsics.checkNotNullParameter(scrollState, "<set-?>");
        this.state = scrollState;
    }

    @Override
    public void onScrollChange(View view, int sx, int sy, int spx, int spy) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.onScrollListener.invoke(view, Integer.valueOf(sx), Integer.valueOf(sy), Integer.valueOf(spx), Integer.valueOf(spy));
        // Only a ViewGroup is checked, and its first child is taken as the scrolled content. A
        // group with no children fails the null check and throws. Example: content 4000 px tall in
        // a 2000 px view gives a range of 2000 and a threshold of 1500, so sy 1501 triggers a
        // load. If the content is shorter than the view, the threshold is negative and any scroll
        // change triggers one.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            View childAt = viewGroup.getChildAt(0);
            Intrinsics.checkNotNullExpressionValue(childAt, "view.getChildAt(0)");
            // Load more once scrolled past three quarters of the scrollable range
            if (sy > ((childAt.getMeasuredHeight() - viewGroup.getMeasuredHeight()) * 0.75d) && this.state == ScrollState.IDLE) {
                // BUSY is set before the callback runs, so the stream of scroll events during the
                // load cannot start a second load.
                this.state = ScrollState.BUSY;
                triggerLoadMore();
            }
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent event) {
        // In FAIL each lifted finger retries. The state is left as is.
        // Returning false lets the touch still reach scrolling.
        if (this.state == ScrollState.FAIL && event != null && event.getAction() == MotionEvent.ACTION_UP) {
            this.onLoadMore.invoke();
        }
        return false;
    }
}
