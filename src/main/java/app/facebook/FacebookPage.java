/*
 * Opens a fixed social page, trying the native app first through a custom-scheme link when its
 * package is installed. If the package is missing, or launching the app throws, it opens the same
 * page's web address instead. FacebookWebFallback holds the Context and does the browser step; it
 * can also be passed as a no-argument Kotlin function. Launch failures are logged through
 * AnalyticsLogger and never rethrown to the caller.
 */
package app.facebook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FacebookPage {

  public static final FacebookPage instance = new FacebookPage();

  public final boolean isFacebookInstalled() {
    return AppHelper.instance.isPackageInstalled("com.facebook.katana");
  }

  public final void openFacebookPage(Context context) {
    // Built before the branch so the not-installed path and the catch path share one fallback.
    FacebookWebFallback webFallback = new FacebookWebFallback(context);

    if (isFacebookInstalled()) {
      try {
        // The page id in this app link must match the one in the web URL so both paths reach the
        // same page.
        Uri uri = Uri.parse("fb://page/123456789012345");
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (Exception e) {
        // Any exception from starting the activity is logged and then sent to the web fallback, so
        // the caller sees no error.
        AnalyticsLogger.INSTANCE.logThrowable(e);
        webFallback.openWebPage();
      }
    } else {
      webFallback.openWebPage();
    }
  }

  /**
   * Lambda with arity 0 plus Function0 lets this stand in for a Kotlin () -> Unit; invoke simply
   * runs openWebPage.
   */
  public static final class FacebookWebFallback extends Lambda<Unit> implements Function0<Unit> {

    public final Context context;

    public final void openWebPage() {
      // Fall back to opening the page in a browser
      try {
        Uri uri = Uri.parse("https://www.facebook.com/123456789012345");
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (Exception e1) {
        // If nothing can open the web link either, the failure is only logged and nothing is
        // shown.
        AnalyticsLogger.INSTANCE.logThrowable(e1);
      }
    }

    @Override
    public Unit invoke() {
      openWebPage();
      return Unit.INSTANCE;
    }

    public FacebookWebFallback(Context context) {
      super(0);
      this.context = context;
    }
  }
}
