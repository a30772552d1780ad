/*
 * Turns the server's list of wish coin products into a map from MembershipTier to product, caches
 * it and posts (true, map) to the callback on the main handler; a failed request or a parse error
 * runs the fallback instead, the error also being logged. loadWishProducts uses the cached map
 * only when it covers every tier, so a reply missing a tier leads to a fresh request next time.
 */
package app.billing;

import app.analytics.AnalyticsLogger;
import app.analytics.ApiClient;
import app.model.MembershipTier;

import com.google.gson.Gson;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.billing.BillingProduct;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WishResponseHandler extends Lambda<Unit> implements Function1<ApiClient.Response, Unit> {

    public final Function2 callback;

    public final WishFallback fallback;

    public WishResponseHandler(Function2 callback, WishFallback fallback) {
        super(1);
        this.callback = callback;
        this.fallback = fallback;
    }

    @Override
    public Unit invoke(ApiClient.Response response) {
        handle(response);
        return Unit.INSTANCE;
    }

    public final void handle(@NotNull ApiClient.Response response) {

        if (response.getStatus() == ApiClient.ResultStatus.SUCC) {

            try {

                // A body that parses to null gives a null array, and the loop below then throws,
                // so that case also ends in the fallback.
                final BillingProduct[] products = new Gson().fromJson(response.getContent(), BillingProduct[].class);

                final Map<MembershipTier, BillingProduct> map = new LinkedHashMap<>();

                for (BillingProduct product : products) {

                    final MembershipTier[] values = MembershipTier.values();

                    // A product goes under every tier whose name appears in its SKU, ignoring
                    // case; when two products match the same tier the later one in the reply
                    // replaces the earlier, and a SKU matching no tier is dropped.
                    for (final MembershipTier tier : values) {

                        final String sku = product.getSku();

                        if (StringsKt.contains(sku, tier.name(), true)) {
                            map.put(tier, product);
                        }

                    }

                }

                BillingCache.INSTANCE.saveWishCoinProducts(map);

                class WishSuccessCallback extends Lambda<Unit> implements Function0<Unit> {

                    public WishSuccessCallback() {
                        super(0);
                    }

                    public final void run() {
                        callback.invoke(true, map);
                    }

                    @Override
                    public Unit invoke() {
                        this.run();
                        return Unit.INSTANCE;
                    }

                }

                ZodiacApp.Companion.getMainHandler().post(new WishSuccessCallback()::run);

            } catch (Exception e) {

                fallback.run();

                AnalyticsLogger.logThrowable(e);

            }

        } else {

            fallback.run();

        }

    }

}
