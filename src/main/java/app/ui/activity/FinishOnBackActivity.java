package app.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;

@SuppressLint("Registered")
public class FinishOnBackActivity extends BaseActivity {

    /**
     * This is the single exit path used by onBackPressed.
     */
    public void finishActivity() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        b.b.k.a_2 actionBar = B();
        if (actionBar != null) {
            actionBar.f();
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

}
