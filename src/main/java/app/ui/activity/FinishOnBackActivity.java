/*
 * Activity with a hidden action bar whose back press goes through finishActivity, so a subclass
 * can override that one method to change what back does.
 */
package app.ui.activity;

import androidx.appcompat.app.ActionBar;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;

@SuppressLint("Registered")
public class FinishOnBackActivity extends BaseActivity {

    public void finishActivity() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before any content view is set, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

}
