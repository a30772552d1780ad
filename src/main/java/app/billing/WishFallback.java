/*
 * Reports that wish coin products could not be loaded by posting callback(false, empty map) to the
 * main handler, so callers never get a null map and always hear back on the main thread.
 * WishResponseHandler runs it when the request fails or its body cannot be parsed.
 */
package app.billing;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class WishFallback extends Lambda<Unit> implements Function0<Unit> {

    public final Function2 callback;

    public WishFallback(Function2 callback) {
        super(0);
        this.callback = callback;
    }

    public final void run() {

        class WishFalseCallback extends Lambda<Unit> implements Function0<Unit> {

            public WishFalseCallback() {
                super(0);
            }

            public final void run() {
                callback.invoke(false, MapsKt.emptyMap());
            }

            @Override
            public Unit invoke() {
                this.run();
                return Unit.INSTANCE;
            }

        }

        ZodiacApp.Companion.getMainHandler().post(new WishFalseCallback()::run);

    }

    @Override
    public Unit invoke() {
        run();
        return Unit.INSTANCE;
    }

}
