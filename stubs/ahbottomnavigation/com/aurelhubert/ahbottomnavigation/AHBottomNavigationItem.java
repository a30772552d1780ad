// Stand-in for AHBottomNavigation 2.3.x (not served): a small working replacement, a row of tabs (icon,
// title and a notification badge each); a click selects the tab and calls the listener.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class AHBottomNavigationItem {
    private final int titleRes;
    private final int drawableRes;
    /**
     * Kept but never read, since this item has no getColor, unlike the library's item, which
     * offers one for colored mode.
     */
    private final int colorRes;

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }

    public String getTitle(Context context) {
        return titleRes != 0 ? context.getString(titleRes) : "";
    }

    /** The icon, or null if the drawable is missing. */
    public Drawable getDrawable(Context context) {
        try {
            return drawableRes != 0 ? context.getDrawable(drawableRes) : null;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
