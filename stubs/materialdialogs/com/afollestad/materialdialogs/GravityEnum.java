// Stand-in for MaterialDialogs 0.9.x (0.9.6.0 is served but needs the old support libraries): a small
// working replacement over android.app.Dialog with a title, content, custom view and two buttons.
package com.afollestad.materialdialogs;

import android.view.Gravity;

public enum GravityEnum {
    START, CENTER, END;

    public int getGravityInt() {
        switch (this) {
            case CENTER:
                return Gravity.CENTER_HORIZONTAL;
            case END:
                return Gravity.END;
            default:
                return Gravity.START;
        }
    }
}
