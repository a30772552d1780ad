/*
 * Runs the app from SplashActivity against the StandIn server and walks the screens it starts,
 * printing each screen's visible text and saving a PNG of it. Each of up to six steps takes the
 * next started intent; when none is pending it clicks the login skip text if shown, or else the
 * view tagged with the chosen sign, then waits 500 ms for an intent, and stops as soon as nothing
 * starts.
 */
package com.mivelor.zodiac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivelor.zodiac.view.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The start (README): starts the backend stand-in, launches SplashActivity with Robolectric as the
 * host, follows the screens it opens as a first-time user would (skip the login, pick a sign),
 * and prints what each screen shows, with a PNG of each under target/screens.
 * Run it with `mvn test -Dtest=Launch` (-Dzodiac.sign=leo picks another sign).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        StandIn.server();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A condition that never holds makes waitFor spend its full 3000 ms, giving the splash
        // time to run before its screen is captured.
        StandIn.waitFor(() -> false, 3000);
        show(screen);
        // The zodiac.sign property defaults to aries and is lowercased, so the tag lookup can try
        // the upper-case form first and the lower-case one after.
        String sign = System.getProperty("zodiac.sign", "aries").toLowerCase(Locale.ROOT);
        for (int step = 0; step < 6; step++) {
            Intent next = StandIn.nextStarted();
            if (next == null) {
                View skip = screen.findViewById(app.config.ViewIds.splash_login_skip_text);
                View choice = screen.getWindow().getDecorView().findViewWithTag(sign.toUpperCase(Locale.ROOT));
                if (choice == null) choice = screen.getWindow().getDecorView().findViewWithTag(sign);
                if (skip != null && skip.isShown()) skip.performClick();
                else if (choice != null) choice.performClick();
                else break;
                StandIn.waitFor(() -> false, 500);
                next = StandIn.nextStarted();
                if (next == null) break;
            }
            // Each started intent becomes the new current screen, so the next step's lookups run
            // on it.
            screen = StandIn.open(next).get();
            StandIn.waitFor(() -> false, 3000);
            show(screen);
        }
    }

    private static void show(Activity screen) {
        View root = screen.getWindow().getDecorView();
        System.out.println("=== " + screen.getClass().getSimpleName());
        System.out.print(StandIn.visibleText(root));
        try {
            File dir = new File("target/screens");
            dir.mkdirs();
            // Math.max keeps the bitmap at least 1 by 1, since createBitmap refuses a zero width
            // or height from a view with no size.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, screen.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(picture: " + png + ")");
        } catch (Throwable e) {
            System.out.println("(no picture: " + e + ")");
        }
    }
}
