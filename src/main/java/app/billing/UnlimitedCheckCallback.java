/*
 * Settles unlimited access from the owned inapp purchases: each purchase is checked against the
 * unlimited-access items cached per period, and access is granted and the purchase cached when any
 * is still valid, or revoked and the cache cleared otherwise. Because those items may still be
 * loading from the server, the check retries every three seconds, with at most three attempts.
 * startUnlimited passes it to queryUnlimitedPurchases.
 */
package app.billing;

import app.analytics.AppHelper;
import app.model.Recurrence;

import com.android.billingclient.api.Purchase;
import com.mivelor.zodiac.model.billing.UnlimitedAccess;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class UnlimitedCheckCallback extends Lambda<Unit> implements Function1<List<? extends Purchase>, Unit> {

    public final BillingHelper billingHelper;

    public UnlimitedCheckCallback(BillingHelper billingHelper) {
        super(1);
        this.billingHelper = billingHelper;
    }

    @Override
    public Unit invoke(List<? extends Purchase> purchases) {
        handlePurchases(purchases);
        return Unit.INSTANCE;
    }

    public final void handlePurchases(@NotNull List<? extends Purchase> purchases) {

        // No owned purchases leaves access and the cached subscription untouched; nothing is
        // revoked.
        if (purchases.isEmpty()) return;

        // Checks the purchases against the cached unlimited-access items; while none are cached yet,
        // retries after 3 s until the attempts run out.
        final class RetryCheck extends Lambda<Unit> implements Function2<Integer, List<? extends Purchase>, Unit> {

            public RetryCheck() {
                super(2);
            }

            @Override
            public Unit invoke(Integer attempts, List<? extends Purchase> purchases) {
                check(attempts.intValue(), purchases);
                return Unit.INSTANCE;
            }

            public final void check(final int attempts, final List<? extends Purchase> purchases) {

                // attempts counts down from 3: checks run at 3, 2 and 1, about 0 s, 3 s and 6 s
                // in, and the call with 0 stops, so if nothing is ever cached the access state is
                // left unchanged.
                if (attempts == 0) return;

                // Gathers whatever each Recurrence period has cached; one cached period is enough
                // to go on, and purchases for uncached periods simply match nothing.
                final Set<UnlimitedAccess> cachedItems = new LinkedHashSet<>();

                for (Recurrence period : Recurrence.values()) {
                    final UnlimitedAccess access = BillingCache.INSTANCE.getUnlimitedAccess(period);
                    if (access != null) {
                        cachedItems.add(access);
                    }
                }

                if (cachedItems.isEmpty()) {

                    final class RetryLater extends Lambda<Unit> implements Function0<Unit> {

                        public RetryLater() {
                            super(0);
                        }

                        public final void run() {
                            RetryCheck.this.check(attempts - 1, purchases);
                        }

                        @Override
                        public Unit invoke() {
                            this.run();
                            return Unit.INSTANCE;
                        }

                    }

                    AppHelper.instance.runDelayed(3000L, new RetryLater());
                    return;

                }

                final Iterator<? extends Purchase> iterator = purchases.iterator();
                boolean found = false;

                // The loop does not stop at the first match, because hasValidPurchase also
                // consumes expired matches; each valid purchase is saved in turn, so the last
                // valid one stays cached.
                while (iterator.hasNext()) {
                    final Purchase purchase = iterator.next();
                    if (BillingHelper.Companion.hasValidPurchaseOf(BillingHelper.Companion, cachedItems, purchase, billingHelper)) {
                        SubscriptionManager.instance.setUnlimitedAccess(true);
                        BillingCache.INSTANCE.savePurchasedSubscription(purchase);
                        found = true;
                    }
                }

                if (!found) {
                    SubscriptionManager.instance.setUnlimitedAccess(false);
                    BillingCache.INSTANCE.savePurchasedSubscription(null);
                }

            }

        }

        final RetryCheck retryCheck = new RetryCheck();

        retryCheck.check(3, purchases);

    }

}
