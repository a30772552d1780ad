// Stand-in for MaterialDialogs 0.9.x (0.9.6.0 is served but needs the old support libraries): a small
// working replacement over android.app.Dialog with a title, content, custom view and two buttons.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
