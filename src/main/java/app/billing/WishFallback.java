package app.billing;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class WishFallback extends Lambda implements Function0<Unit> {

    public final Function2 callback;

    public WishFallback(Function2 callback) {
        super(0);
        this.callback = callback;
    }

    public final void run() {

        class WishFalseCallback extends Lambda implements Function0<Unit> {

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

        ZodiacApp.Companion.getHandler().post(new WishFalseCallback());

    }

    @Override
    public Unit invoke() {
        run();
        return Unit.INSTANCE;
    }

}
