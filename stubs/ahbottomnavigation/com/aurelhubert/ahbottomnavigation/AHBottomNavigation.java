// Stand-in for AHBottomNavigation 2.3.x (not served): a small working replacement, a row of tabs (icon,
// title and a notification badge each); a click selects the tab and calls the listener.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends LinearLayout in this stub, while the library's view extends FrameLayout; tabs here are
 * plain views with no selection or badge animation.
 */
public class AHBottomNavigation extends LinearLayout {

    public enum TitleState {
        SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE
    }

    public interface OnTabSelectedListener {
        /** Returns true if the tab may be selected. */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<View> tabs = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private OnTabSelectedListener listener;
    private int currentItem = 0;
    private int defaultBackgroundColor = Color.WHITE;
    private int accentColor = 0xFF3F51B5;
    private int inactiveColor = 0xFF747474;
    private boolean behaviorTranslationEnabled = true;
    private boolean forceTint = true;
    private boolean translucentNavigationEnabled;
    private boolean colored;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private Typeface titleTypeface;
    private int notificationMarginLeftActive;
    private int notificationMarginLeftInactive;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setBackgroundColor(defaultBackgroundColor);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        notifications.add("");
        final int position = items.size() - 1;
        Context context = getContext();

        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, dp(6), 0, dp(6));
        tab.setClickable(true);
        tab.setOnClickListener(v -> setCurrentItem(position, true));

        FrameLayout iconFrame = new FrameLayout(context);
        ImageView icon = new ImageView(context);
        Drawable drawable = item.getDrawable(context);
        if (drawable != null) icon.setImageDrawable(drawable.mutate());
        iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        TextView badge = new TextView(context);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFFF63D2B);
        badge.setBackground(dot);
        badge.setMinWidth(dp(8));
        badge.setMinHeight(dp(8));
        badge.setVisibility(GONE);
        iconFrame.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        tab.addView(iconFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setText(item.getTitle(context));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tab.setTag(new TabViews(icon, title, badge));
        tabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        refresh();
    }

    private static final class TabViews {
        final ImageView icon;
        final TextView title;
        final TextView badge;

        TabViews(ImageView icon, TextView title, TextView badge) {
            this.icon = icon;
            this.title = title;
            this.badge = badge;
        }
    }

    private void refresh() {
        for (int i = 0; i < tabs.size(); i++) {
            View tab = tabs.get(i);
            TabViews v = (TabViews) tab.getTag();
            boolean selected = i == currentItem;
            int color = selected ? accentColor : inactiveColor;
            tab.setSelected(selected);
            v.title.setTextColor(color);
            if (titleTypeface != null) v.title.setTypeface(titleTypeface);
            // The library still shows every title under SHOW_WHEN_ACTIVE when there are exactly
            // three tabs, but this stub hides the inactive titles whatever the tab count.
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW || (titleState == TitleState.SHOW_WHEN_ACTIVE && selected);
            v.title.setVisibility(showTitle ? VISIBLE : GONE);
            if (forceTint) v.icon.setImageTintList(ColorStateList.valueOf(color));
            else v.icon.setImageTintList(null);
            String text = notifications.get(i);
            v.badge.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
            v.badge.setText(text == null ? "" : text.trim());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.badge.getLayoutParams();
            lp.setMarginStart(selected ? notificationMarginLeftActive : notificationMarginLeftInactive);
            v.badge.setLayoutParams(lp);
        }
        // Colored mode paints the whole bar with accentColor, whereas the library paints it with
        // the selected item's own color, which the item in this stub does not expose.
        setBackgroundColor(colored ? accentColor : defaultBackgroundColor);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects the tab and tells the listener, as a click does. */
    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    public void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= items.size()) return;
        boolean wasSelected = position == currentItem;
        if (useCallback && listener != null && !listener.onTabSelected(position, wasSelected)) return;
        currentItem = position;
        refresh();
    }

    /** An empty or null title hides the badge of the tab at itemPosition. */
    public void setNotification(String title, int itemPosition) {
        if (itemPosition < 0 || itemPosition >= items.size()) return;
        notifications.set(itemPosition, title == null ? "" : title);
        refresh();
    }

    /** Moves the badges by these margins (px) from the icon's end, for the active and the other tabs. */
    public void setNotificationMarginLeft(int activeMargin, int inactiveMargin) {
        notificationMarginLeftActive = activeMargin;
        notificationMarginLeftInactive = inactiveMargin;
        refresh();
    }

    public int getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
        refresh();
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public int getInactiveColor() {
        return inactiveColor;
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        refresh();
    }

    /** Hide-on-scroll is not done here; the flag is only kept. */
    public boolean isBehaviorTranslationEnabled() {
        return behaviorTranslationEnabled;
    }

    public void setBehaviorTranslationEnabled(boolean enabled) {
        behaviorTranslationEnabled = enabled;
    }

    public boolean isForceTint() {
        return forceTint;
    }

    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        refresh();
    }

    /** Drawing under a translucent navigation bar is not done here; the flag is only kept. */
    public boolean isTranslucentNavigationEnabled() {
        return translucentNavigationEnabled;
    }

    public void setTranslucentNavigationEnabled(boolean enabled) {
        translucentNavigationEnabled = enabled;
    }

    public boolean isColored() {
        return colored;
    }

    public void setColored(boolean colored) {
        this.colored = colored;
        refresh();
    }

    public TitleState getTitleState() {
        return titleState;
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        refresh();
    }

    public void setTitleTypeface(Typeface typeface) {
        titleTypeface = typeface;
        refresh();
    }
}
