// Stand-in for Google Mobile Ads 19.x (not served): no ad ever loads.
// Posts the no-fill answer on the main thread, as the real SDK reports load results there.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NoFill() {
    }

    static void report(final AdListener listener) {
        if (listener != null) MAIN.post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }
}
