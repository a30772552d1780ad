/*
 * Base for screens tied to one FortuneType, which each subclass supplies through getFortuneType.
 * On creation it checks whether that module's images are ready; if not, it records the module with
 * the preloader, opens the download screen and finishes itself. Leaving the screen may first open
 * a full-screen ad activity, then runs the inherited back navigation.
 */
package app.tarot.mapping;

import android.os.Bundle;

import ads.core.AdManager;
import app.analytics.ModuleImages;
import app.billing.UnlockSource;
import app.modules.ModuleRegistry;
import app.model.FortuneType;
import app.ui.activity.HeaderActivity;

import com.mivelor.zodiac.view.activity.FullscreenAdActivity;
import com.mivelor.zodiac.view.activity.module.DownloadActivity;

public abstract class AdGatedActivity extends HeaderActivity {

    @Override
    public boolean shouldCheckPurchase() {
        return true;
    }

    @Override
    public UnlockSource getBillingModule() {
        return UnlockSource.FEATURE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips the readiness check when the activity is already finishing or destroyed by the
        // time super.onCreate returns.
        if (!isFinishing() && !isDestroyed()) {
            FortuneType module = getFortuneType();
            ModuleImages.ModulePreloader preloader = ModuleImages.ModulePreloader.INSTANCE;
            // Module not ready yet: hand over to the download screen.
            if (!ModuleImages.INSTANCE.isModuleReady(module)) {
                preloader.setCurrentModule(module);
                startActivityThrottled(DownloadActivity.class);
                finish();
            }
        }
    }

    public abstract FortuneType getFortuneType();

    @Override
    public void navigateBack() {
        FortuneType module = getFortuneType();
        // The ad screen opens only when the ad manager is not personalized and the module is not
        // enabled; super.navigateBack runs in every case.
        if (!AdManager.Companion.getInstance().isPersonalized()) {
            if (!ModuleRegistry.INSTANCE.isModuleEnabled(module)) {
                ModuleRegistry.INSTANCE.setCurrentModule(module);
                startActivityThrottled(FullscreenAdActivity.class);
            }
        }
        super.navigateBack();
    }

}
