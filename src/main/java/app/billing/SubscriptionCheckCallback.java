/*
 * Acts on the subscription query: with no subscription purchases it moves on to the
 * unlimited-access check for the same activity, otherwise it grants unlimited access and caches
 * the first purchase. startSubscription passes it to querySubscriptions.
 */
package app.billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class SubscriptionCheckCallback extends Lambda<Unit> implements Function1<List<? extends Purchase>, Unit> {

    public final Activity activity;

    public SubscriptionCheckCallback(Activity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Unit invoke(List<? extends Purchase> purchases) {
        handle(purchases);
        return Unit.INSTANCE;
    }

    public final void handle(@NotNull final List<? extends Purchase> purchases) {

        // querySubscriptions also delivers an empty list when the query fails, so a failed query
        // leads to the unlimited check as well.
        if (purchases.isEmpty()) {
            BillingHelper.Companion.startUnlimitedOf(BillingHelper.Companion, activity);
        } else {
            SubscriptionManager.instance.setUnlimitedAccess(true);
            BillingCache.INSTANCE.savePurchasedSubscription(CollectionsKt.getOrNull(purchases, 0));
        }

    }

}
