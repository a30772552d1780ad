/*
 * Builds a popup menu of actions next to an anchor view and shows it where the anchor was last
 * touched. Callers add actions, attach the anchor, then call show, which throws without an anchor
 * or actions. The touch listener records the last release point, and show reads it to place the
 * window. show rebuilds every row from the action list, so changes made through setActionEnabled
 * appear on the next show.
 */
package app.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.analytics.AppHelper;
import app.config.ViewExtensionsKt;

import com.mivelor.zodiac.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PopActionMenu {
    public final Context context;
    public View anchor;
    public final List<PopAction> actions;
    /**
     * Last touch-release position, relative to the anchor view; stays 0 until the anchor sees its
     * first release.
     */
    public float touchX;
    public float touchY;

    /**
     * Static setter used by the anonymous touch listener in attachTo to write the coordinates.
     */
    public static final void setTouchX(PopActionMenu popActionMenu, float touchX) {
        popActionMenu.touchX = touchX;
    }

    public static final void setTouchY(PopActionMenu popActionMenu, float touchY) {
        popActionMenu.touchY = touchY;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public final PopActionMenu addAction(String name, int icon, boolean enable, Function0<Unit> callback) {
        this.actions.add(new PopAction(name, icon, enable, callback));
        return this;
    }

    // Default-argument form of addAction: mask bit 2 resets the icon to 0, mask bit 4 enables the action.
    public static PopActionMenu addActionDefaults(PopActionMenu menu, String name, int icon, boolean enable, Function0 callback, int mask, Object unused) {
        menu.addAction(name, (mask & 2) != 0 ? 0 : icon, (mask & 4) != 0 ? true : enable, callback);
        return menu;
    }

    @SuppressLint("ClickableViewAccessibility")
    public final PopActionMenu attachTo(View anchor) {
        this.anchor = anchor;
        // Returning false leaves the event unconsumed, so the anchor's own click handling still
        // runs after the point is stored.
        anchor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    PopActionMenu.setTouchX(PopActionMenu.this, event.getX());
                    PopActionMenu.setTouchY(PopActionMenu.this, event.getY());
                }
                return false;
            }
        });
        return this;
    }

    @SuppressLint("InflateParams")
    public final void show() {
        // Both checks run before any view is inflated, so a misconfigured menu shows nothing.
        View anchor = this.anchor;
        if (anchor == null) {
            throw new IllegalStateException("PopActionMenu must have anchor view");
        } else if (this.actions.isEmpty()) {
            throw new IllegalStateException("PopActionMenu must have at lease one action");
        } else {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = inflater.inflate(R.layout.inflate_popup_menu, (ViewGroup) null, false);
            // true makes the popup focusable.
            final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            ViewGroup holder = (ViewGroup) view.findViewById(R.id.popup_action_holder);
            // Clears whatever the layout put in the holder so that it contains only the rows built
            // below.
            holder.removeAllViews();
            // Int refs let the click lambdas and loop share mutable counters; count tracks the
            // holder's child count, including dividers.
            final Ref.IntRef maxWidth = new Ref.IntRef();
            maxWidth.element = 0;
            final Ref.IntRef count = new Ref.IntRef();
            count.element = 0;
            Iterable actionList = this.actions;
            int nextIndex = 0;
            Iterator iterator = actionList.iterator();

            // The outer loop runs once: the inner loop builds all rows, then the window is shown
            // and the method returns.
            while (true) {
                while (iterator.hasNext()) {
                    Object item = iterator.next();
                    int index = nextIndex++;
                    if (index < 0) {
                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                        throw null;
                    }

                    final PopAction action = (PopAction) item;
                    final View itemView = inflater.inflate(R.layout.inflate_popup_action, (ViewGroup) null, false);
                    if (itemView != null) {
                        ImageView icon = (ImageView) itemView.findViewById(R.id.popup_action_icon);
                        // An icon id of 0 hides the icon view instead of loading a resource.
                        if (action.getIcon() == 0) {
                            ViewExtensionsKt.hide(icon);
                        } else {
                            ViewExtensionsKt.show(icon);
                            icon.setImageResource(action.getIcon());
                        }

                        TextView nameTv = (TextView) itemView.findViewById(R.id.popup_action_name);
                        nameTv.setText(action.getName());
                        if (action.isEnabled()) {
                            ViewExtensionsKt.addRippleEffect(itemView);
                            int color = this.context.getColor(R.color.black_60);
                            nameTv.setTextColor(color);
                            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View it) {
                                    // Removing the listener on the first tap keeps repeated taps
                                    // from scheduling the callback more than once.
                                    itemView.setOnClickListener((View.OnClickListener) null);
                                    // The callback runs 360 ms after the tap, and the window is
                                    // dismissed only after the callback returns.
                                    AppHelper.instance.runDelayed(360L, () -> {
                                        action.getCallback().invoke();
                                        window.dismiss();
                                        return Unit.INSTANCE;
                                    });
                                }
                            });
                        } else {
                            // A disabled row gets no background, grey text and a grey icon, and
                            // has no click listener.
                            itemView.setBackgroundResource(0);
                            int colorx = this.context.getColor(R.color.black_20);
                            nameTv.setTextColor(colorx);
                            icon.setColorFilter(colorx, PorterDuff.Mode.SRC_IN);
                            itemView.setOnClickListener((View.OnClickListener) null);
                        }

                        holder.addView(itemView);
                        count.element++;
                    }

                    // Measures the whole popup with unspecified size; maxWidth keeps the widest
                    // measurement seen so far.
                    view.measure(0, 0);
                    maxWidth.element = Math.max(maxWidth.element, view.getMeasuredWidth());
                    if (index > 0) {
                        View divider = new View(this.context);
                        divider.setTag("divider");
                        divider.setBackgroundColor(this.context.getColor(R.color.black_20));
                        // Inserts the divider just before the newest row: with rows A and B the
                        // holder goes from [A, B] to [A, divider, B], and count becomes 3.
                        holder.addView(divider, count.element++ - 1);
                        // Side margins are one fifteenth of the width known at insertion, so a
                        // divider added early keeps a narrower margin.
                        AppHelper.instance.setMargins(divider, maxWidth.element / 15, 0, maxWidth.element / 15, 0);
                    }

                    // Each pass resizes every divider to the current maxWidth and 0.7 dp tall, so
                    // dividers added earlier widen as later rows enlarge the popup.
                    Iterator children = kotlin.collections.CollectionsKt.map(kotlin.ranges.RangesKt.until(0, holder.getChildCount()), holder::getChildAt).iterator();

                    while (children.hasNext()) {
                        View child;
                        child = (View) children.next();
                        if (Intrinsics.areEqual(child.getTag(), "divider")) {
                            AppHelper helper = AppHelper.instance;
                            helper.setSize(child, maxWidth.element, helper.dpToPx(0.7F));
                        }
                    }
                }

                int[] loc = new int[2];
                anchor.getLocationInWindow(loc);
                // The popup's right edge sits at the touch point: an anchor at (100,400), a touch
                // at (250,30) and width 200 place it at (150,430).
                window.showAtLocation(anchor, Gravity.TOP | Gravity.START, loc[0] + MathKt.roundToInt(this.touchX) - maxWidth.element, loc[1] + MathKt.roundToInt(this.touchY));
                return;
            }
        }
    }

    /**
     * Updates every action whose name equals the given one; with no match nothing changes. Rows
     * already on screen keep their old state until show runs again.
     */
    public final void setActionEnabled(String action, boolean enabled) {
        Iterator iterator = this.actions.iterator();

        while (iterator.hasNext()) {
            PopAction item;
            item = (PopAction) iterator.next();
            if (Intrinsics.areEqual(item.getName(), action)) {
                item.setEnabled(enabled);
            }
        }

    }

    public PopActionMenu(Context context) {
        this.context = context;
        this.actions = new ArrayList();
    }
}
