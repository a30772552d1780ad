/*
 * Full-screen activity with a hidden action bar that, on creation, records a screen height
 * measured from the window's visible display frame.
 */
package app.ui.activity;

import androidx.appcompat.app.ActionBar;
import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressLint("Registered")
public class ImmersiveActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(combineFlags(Window.FEATURE_ACTION_BAR, Window.FEATURE_NO_TITLE));
        // Passing the same flag as both value and mask turns fullscreen on without changing other
        // window flags.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Window window = getWindow();
        View dv = window.getDecorView();
        Rect visibleFrame = new Rect();
        dv.getWindowVisibleDisplayFrame(visibleFrame);
        // Screen height is the bottom of the visible frame plus the navigation bar.
        setScreenHeight(visibleFrame.bottom);
        // Reads back the value stored just above, so the two calls must stay in this order; for
        // example, a bottom of 1920 and a 144 navigation bar give 2064.
        setScreenHeight(getScreenHeight() + getNavBarHeight());
    }

}
