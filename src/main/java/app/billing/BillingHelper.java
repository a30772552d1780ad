/*
 * Wraps one Play Billing client per product kind (subscription, wish coins or unlimited access)
 * and drives the purchase lifecycle: querying owned purchases, looking up SKU details, launching
 * the purchase flow, server verification, acknowledgement and consumption. Each store operation
 * packs its work into a Runnable that runs at once when the connected flag is set, or is otherwise
 * handed to runWhenConnected, which connects and runs it only after a successful setup. Purchase
 * updates arrive in PurchaseUpdateListener, which asks the server to verify one second later; the
 * verify, acknowledge and consume outcomes are handled by separate callback classes that reach
 * this helper's fields through the static access methods. The companion holds the entry points
 * that check existing subscriptions and unlimited access and that load product data from the
 * server with a cache.
 */
package app.billing;

import android.app.Activity;

import app.config.ViewExtensionsKt;
import app.analytics.AnalyticsLogger;
import app.analytics.ApiClient;
import app.analytics.AppHelper;
import app.analytics.RestrictionManager.RestrictionLevel;
import app.analytics.RestrictionManager;
import app.model.MembershipTier;
import app.model.Recurrence;
import app.prefs.ModulePrefs;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.billing.BillingProduct;
import com.mivelor.zodiac.model.billing.UnlimitedAccess;

import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BillingHelper {

    /**
     * Holds no state of its own; everything it keeps between calls goes to BillingCache,
     * SubscriptionManager or the helpers it creates.
     */
    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Static bridges that let callback classes in this package reach companion methods; they
         * only forward their arguments.
         */
        public static final void startUnlimitedOf(Companion companion, Activity activity) {
            companion.startUnlimited(activity);
        }

        public static final boolean hasValidPurchaseOf(Companion companion, Set set, Purchase purchase, BillingHelper billingHelper) {
            return companion.hasValidPurchase(set, purchase, billingHelper);
        }

        /**
         * Runs only when the restriction level is BILLING. A cached subscription grants unlimited
         * access before the store is asked, so access does not wait for the connection; the query
         * result then settles the rest in SubscriptionCheckCallback, which moves on to the
         * unlimited-access check when no subscription is owned.
         */
        public final void startSubscription(@NotNull final Activity activity) {

            final RestrictionManager restrictionManager = RestrictionManager.getInstance();

            if (restrictionManager.getLevel() != RestrictionLevel.BILLING) return;

            if (BillingCache.INSTANCE.getPurchasedSubscription() != null) {
                SubscriptionManager.instance.setUnlimitedAccess(true);
            }

            // Mask 4 leaves the listener null, so this helper's outcomes reach only the caches and
            // SubscriptionManager, never a UI listener.
            final BillingHelper billingHelper = new BillingHelper(activity, ProductType.SUB, null, 4, null);

            billingHelper.querySubscriptions(new SubscriptionCheckCallback(activity));

        }

        /**
         * Queries the inapp purchases through a fresh listener-less unlimited-access helper and
         * hands them to UnlimitedCheckCallback, which matches them against the cached
         * unlimited-access items and consumes expired ones through this same helper.
         */
        public final void startUnlimited(final Activity activity) {

            final BillingHelper billingHelper = new BillingHelper(activity, ProductType.UNLIMITED_ACCESS, null, 4, null);

            billingHelper.queryUnlimitedPurchases(new UnlimitedCheckCallback(billingHelper));

        }

        /**
         * With useCache and a cached item for the period, the callback runs synchronously on the
         * caller's thread with (true, item) and no request is made. Otherwise the item is fetched
         * from /unlimited/available with the period's enum name as parameter, and the answer comes
         * later on the main handler.
         */
        public final void loadUnlimitedAccess(@NotNull Recurrence period, boolean useCache, @NotNull Function2<? super Boolean, ? super UnlimitedAccess, Unit> callback) {

            if (useCache) {

                final UnlimitedAccess cachedValue = BillingCache.INSTANCE.getUnlimitedAccess(period);

                if (cachedValue != null) {
                    callback.invoke(true, cachedValue);
                    return;
                }

            }

            // The fallback posts (false, null); the response handler runs it for every failure
            // path.
            final UnlimitedFallback fallback = new UnlimitedFallback(callback);

            final Map<String, String> params = MapsKt.mapOf(TuplesKt.to("period", period.name()));

            ZodiacApp.Companion.getApiClient().get("/unlimited/available", params, new UnlimitedResponseHandler(period, callback, fallback));

        }

        public final void loadWishProducts(boolean useCache, @NotNull final Function2<? super Boolean, ? super Map<MembershipTier, BillingProduct>, Unit> callback) {

            if (useCache) {

                final Map<MembershipTier, BillingProduct> cachedValue = BillingCache.INSTANCE.getWishCoinProducts();

                // The cache counts only when it holds a product for every MembershipTier; with
                // even one tier missing the whole map is reloaded from the server.
                if (cachedValue.size() == MembershipTier.values().length) {
                    callback.invoke(true, cachedValue);
                    return;
                }

            }

            final WishFallback fallback = new WishFallback(callback);

            ZodiacApp.Companion.getApiClient().get("/wishcoin/available", MapsKt.emptyMap(), new WishResponseHandler(callback, fallback));

        }

        /**
         * Returns true at the first cached item whose SKU equals the purchase's SKU and whose
         * period has not yet run out since the purchase time, measured against the server clock. A
         * matching but expired item logs expired_purchase and consumes the purchase through the
         * given helper, and the loop goes on, so another item with the same SKU can still return
         * true; no match at all returns false.
         */
        public final boolean hasValidPurchase(Set<UnlimitedAccess> purchases, Purchase purchase, BillingHelper billingHelper) {

            for (UnlimitedAccess item : purchases) {

                if (Intrinsics.areEqual(item.getSku(), purchase.getSku())) {

                    final int durationDays;
                    switch (item.getPeriod()) {
                        case WEEKLY:
                            durationDays = 7;
                            break;
                        case MONTHLY:
                            durationDays = 31;
                            break;
                        case QUARTERLY:
                            durationDays = 93;
                            break;
                        case YEARLY:
                            durationDays = 366;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }

                    final long purchaseTime = purchase.getPurchaseTime();

                    // Elapsed milliseconds become fractional days: a purchase made 40 days before
                    // the server time gives 40.0, which exceeds 31 for MONTHLY and so counts as
                    // expired, while the same age still passes for QUARTERLY's 93.
                    final float purchasePassedDays = (float) (ZodiacApp.Companion.getApiClient().getServerTime() - purchaseTime) / 1000 / 3600 / 24;

                    // Inclusive comparison: an age of exactly durationDays is still valid.
                    if (purchasePassedDays <= (float) durationDays) {
                        return true;
                    } else {
                        AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "expired_purchase")));
                        billingHelper.consume(purchase);
                    }
                }
            }

            return false;

        }

    }

    /**
     * Selects which store query each query method accepts, the SKU type for detail lookups and the
     * verify endpoint; query methods called on a helper of another type return without invoking
     * their callback.
     */
    public enum ProductType {
        SUB, WISH, UNLIMITED_ACCESS
    }

    /**
     * Registered on the billing client by the constructor; it receives every purchase update from
     * the purchase flow and turns each into listener calls, analytics events and, for completed
     * purchases, a delayed server verification.
     */
    public final class PurchaseUpdateListener implements PurchasesUpdatedListener {

        @Nullable
        public final PurchaseListener listener;

        public PurchaseUpdateListener(@Nullable PurchaseListener listener) {

            this.listener = listener;

        }

        // Gives callbacks created by this listener access to the owning helper.
        BillingHelper getBillingHelper() {
            return BillingHelper.this;
        }

        @Override
        public void onPurchasesUpdated(@NotNull BillingResult result, @Nullable List<Purchase> purchases) {

            // Only a successful result with a non-null list is walked; code 0 with a null list
            // falls through to the generic failure branch below.
            if (result.getResponseCode() == 0 && purchases != null) {

                for (Purchase item : purchases) {

                    switch (item.getPurchaseState()) {

                        // State 1 (PURCHASED): the listener hears of the success, verification is
                        // scheduled one second later through the app helper, and a paid_<product>
                        // event is logged, for example paid_sub.
                        case 1:

                            final PurchaseListener listener = this.listener;

                            if (listener != null) {
                                listener.onPurchaseSuccess(item);
                            }

                            final BillingHelper billingHelper = BillingHelper.this;

                            // RetryVerify reaches back to this helper through getBillingHelper, so
                            // the verification uses this helper's product type and endpoint.
                            AppHelper.instance.runDelayed(1000L, new RetryVerify(item, this));

                            AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "paid_" + ViewExtensionsKt.toLowerRoot(billingHelper.product.name()))));

                            break;


                        // State 2 (PENDING) calls the listener's onPurchaseCancelled and logs
                        // pending_purchase; no verification or acknowledgement is started for it
                        // here.
                        case 2:

                            final PurchaseListener listener2 = this.listener;

                            if (listener2 != null) {
                                listener2.onPurchaseCancelled();
                            }

                            AnalyticsLogger.logEventMap(
                                    "cta_billing",
                                    MapsKt.mapOf(TuplesKt.to("action", "pending_purchase")));

                            break;


                        // Any other purchase state calls onProductsLoaded on the listener and logs
                        // an IllegalStateException.
                        default:

                            final PurchaseListener listener3 = this.listener;
                            if (listener3 != null) {
                                listener3.onProductsLoaded();
                            }

                            AnalyticsLogger.logThrowable(new IllegalStateException("purchase ends up in unknown state"));
                    }
                }

                // Returning here keeps the cancel and failure branches below from also running for
                // a successful update.
                return;

            }

            // Response code 1, which describeResult names USER_CANCELED, logs abandon_<product>,
            // for example abandon_wish, after the listener call.
            if (result.getResponseCode() == 1) {

                final PurchaseListener listener = this.listener;
                if (listener != null) {
                    listener.onBillingConnected();
                }

                final BillingHelper billingHelper = BillingHelper.this;

                AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "abandon_" + ViewExtensionsKt.toLowerRoot(billingHelper.product.name()))));

                return;

            }

            // Every remaining code, including 0 with a null list, logs failure_<product>.
            final PurchaseListener listener = this.listener;

            if (listener != null) {
                listener.onProductsLoaded();
            }

            AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "failure_" + ViewExtensionsKt.toLowerRoot(BillingHelper.this.product.name()))));

        }

    }

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    // Kotlin reads BillingHelper.Companion as the nested class, not this field, so its callers go
    // through these static forms.
    public static void startSubscription(@NotNull Activity activity) {
        Companion.startSubscription(activity);
    }

    public static void loadUnlimitedAccess(@NotNull Recurrence period, boolean useCache, @NotNull Function2<? super Boolean, ? super UnlimitedAccess, Unit> callback) {
        Companion.loadUnlimitedAccess(period, useCache, callback);
    }

    public static void loadWishProducts(boolean useCache, @NotNull Function2<? super Boolean, ? super Map<MembershipTier, BillingProduct>, Unit> callback) {
        Companion.loadWishProducts(useCache, callback);
    }

    @NotNull
    public final Activity activity;

    @NotNull
    public final BillingClient billingClient;

    @NotNull
    public final ProductType product;

    @Nullable
    public final PurchaseListener listener;

    /**
     * Written only by the connection callbacks: true after a setup with code 0, false after a
     * failed setup or a service disconnect. Each operation reads it to choose between running now
     * and connecting first.
     */
    public boolean connected;

    /**
     * Builds the client with this helper's purchase-update listener but does not connect; the
     * first operation that finds the flag false connects through runWhenConnected.
     */
    public BillingHelper(@NotNull Activity activity, @NotNull ProductType product, @Nullable PurchaseListener listener) {

        this.activity = activity;
        this.product = product;
        this.listener = listener;

        final BillingClient.Builder builder = BillingClient.newBuilder(this.activity);

        builder.setListener(new PurchaseUpdateListener(this.listener));

        // The billing library requires pending purchases to be enabled before build; the PENDING
        // state handled in PurchaseUpdateListener comes from this.
        builder.enablePendingPurchases();

        final BillingClient billingClient = builder.build();

        this.billingClient = billingClient;

    }

    // Default-argument form: bit 4 of the mask leaves the listener unset.
    public BillingHelper(Activity activity, ProductType product, PurchaseListener listener, int mask, DefaultConstructorMarker marker) {
        this(activity, product, (mask & 4) != 0 ? null : listener);
    }

    /**
     * Static bridges for the callback classes; each only forwards to the matching instance method
     * or field.
     */
    public static final void acknowledgeOf(BillingHelper billingHelper, Purchase purchase) {
        billingHelper.acknowledge(purchase);
    }

    public static final Activity access$getActivity$p(BillingHelper billingHelper) {
        return billingHelper.activity;
    }

    public static final BillingClient access$getBillingClient$p(BillingHelper billingHelper) {
        return billingHelper.billingClient;
    }

    public static final PurchaseListener access$getListener$p(BillingHelper billingHelper) {
        return billingHelper.listener;
    }

    public static final ProductType access$getProduct$p(BillingHelper billingHelper) {
        return billingHelper.product;
    }

    /**
     * Both outcome actions are built first so that an already acknowledged purchase goes straight
     * to the success path with no store call; otherwise the store acknowledges by purchase token
     * and AcknowledgeListener picks the action. Unlike the other operations it does not check the
     * connected flag, so it expects the client to be connected already.
     */
    public final void acknowledge(final Purchase purchase) {

        final AcknowledgeSuccess successAction = new AcknowledgeSuccess(this, purchase);

        final AcknowledgeFailure failureAction = new AcknowledgeFailure(this, purchase);

        if (purchase.isAcknowledged()) {
            successAction.run();
            return;
        }

        final AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());

        final AcknowledgePurchaseParams params = builder.build();

        this.billingClient.acknowledgePurchase(params, new AcknowledgeListener(successAction, failureAction));

    }

    /**
     * Only SUB helpers query. The callback always receives a list: the owned subs purchases on
     * success, or an empty list when the code is not 0 or the list is null, so callers cannot tell
     * failure from no purchases.
     */
    public final void querySubscriptions(@NotNull final Function1<? super List<? extends Purchase>, Unit> callback) {

        if (product != ProductType.SUB) return;

        final Runnable runnable = new Runnable() {

            @Override
            public final void run() {

                // queryPurchases answers synchronously, so the callback runs on whichever thread
                // runs this runnable: the caller's when already connected, the setup callback's
                // otherwise.
                final Purchase.PurchasesResult result = billingClient.queryPurchases("subs");

                if (result.getResponseCode() == 0) {

                    if (result.getPurchasesList() != null) {

                        Function1<? super List<? extends Purchase>, Unit> function = callback;

                        final List<Purchase> purchases = result.getPurchasesList();

                        function.invoke(purchases);

                        return;

                    }

                }

                callback.invoke(CollectionsKt.emptyList());

            }

        };

        if (connected) {
            runnable.run();
        } else {
            runWhenConnected(new RunnableAction(runnable));
        }

    }

    /**
     * Same shape as querySubscriptions but for inapp purchases, and a failed query is logged as a
     * RuntimeException before the empty list is delivered.
     */
    public final void queryUnlimitedPurchases(@NotNull final Function1<? super List<? extends Purchase>, Unit> callback) {

        if (product != ProductType.UNLIMITED_ACCESS) return;

        final Runnable runnable = new Runnable() {

            @Override
            public final void run() {

                final Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

                if (result.getResponseCode() == 0) {

                    if (result.getPurchasesList() != null) {

                        Function1<? super List<? extends Purchase>, Unit> function = callback;

                        final List<Purchase> purchases = result.getPurchasesList();

                        function.invoke(purchases);

                        return;

                    }

                }

                AnalyticsLogger.logThrowable(new RuntimeException("failed to query purchased item."));

                callback.invoke(CollectionsKt.emptyList());

            }

        };

        if (this.connected) {
            runnable.run();
        } else {
            runWhenConnected(new RunnableAction2(runnable));
        }

    }

    /**
     * A failed query returns without invoking the callback. For each owned purchase, every tier
     * whose name appears in the SKU, ignoring case, is stored as the wish coin and reported, so a
     * SKU containing two tier names is reported twice and the later tier in MembershipTier order
     * stays in prefs.
     */
    public final void queryWishPurchases(@NotNull final Function1<? super Purchase, Unit> callback) {

        if (product != ProductType.WISH) return;

        final Runnable runnable = new Runnable() {

            @Override
            public final void run() {

                final Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

                if (result.getResponseCode() != 0) return;

                final List<Purchase> items = result.getPurchasesList();

                if (items != null) {

                    for (final Purchase purchase : items) {

                        for (MembershipTier tier : MembershipTier.values()) {

                            final String sku = purchase.getSku();

                            if (StringsKt.contains(sku, tier.name(), true)) {

                                ModulePrefs.instance.setWishCoin(tier);

                                callback.invoke(purchase);
                            }

                        }

                        // Every unacknowledged owned purchase is acknowledged, whether or not its
                        // SKU matched a tier.
                        if (!purchase.isAcknowledged()) {
                            acknowledge(purchase);
                        }

                    }

                }

            }

        };

        if (this.connected) {
            runnable.run();
        } else {
            runWhenConnected(new RunnableAction3(runnable));
        }

    }

    /**
     * Starts a new connection on every call and runs the action only if setup returns code 0; on
     * failure the action is dropped, the listener's onBillingError runs and connect_failure is
     * logged. A later disconnect only clears the flag, so the next operation connects again.
     */
    public final void runWhenConnected(final Function0<Unit> action) {

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@NotNull BillingResult result) {

                BillingHelper.this.setConnected(result.getResponseCode() == 0);

                if (BillingHelper.this.isConnected()) {
                    action.invoke();
                } else {

                    final PurchaseListener listener = BillingHelper.access$getListener$p(BillingHelper.this);
                    if (listener != null) {
                        listener.onBillingError();
                    }

                    AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "connect_failure")));

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                BillingHelper.this.setConnected(false);
            }

        });

    }

    /**
     * Subscriptions are never consumed; other purchases are consumed by token, and ConsumeListener
     * only logs the outcome.
     */
    public final void consume(@NotNull final Purchase purchase) {

        if (product == ProductType.SUB) return;

        final Runnable runnable = new Runnable() {

            @Override
            public final void run() {

                final ConsumeParams.Builder builder = ConsumeParams.newBuilder();

                builder.setPurchaseToken(purchase.getPurchaseToken());

                final ConsumeParams consumeParams = builder.build();

                billingClient.consumeAsync(consumeParams, ConsumeListener.INSTANCE);

            }

        };

        if (connected) {
            runnable.run();
        } else {
            runWhenConnected(new RunnableAction4(runnable));
        }

    }

    /**
     * Looks up one SKU and always posts the answer to the main handler: (true, first detail) when
     * found, (false, null) when the list is empty or the query fails, the failure also being
     * logged under its describeResult name.
     */
    public final void checkProductAvailable(@NotNull final String sku, @NotNull final Function2<? super Boolean, ? super SkuDetails, Unit> callback) {

        final Runnable runnable = new Runnable() {

            @Override
            public final void run() {
                final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();

                builder.setSkusList(CollectionsKt.listOf(sku));

                // SUB queries the subs type; WISH and UNLIMITED_ACCESS keep the inapp default.
                String type = "inapp";
                switch (BillingHelper.this.product) {
                    case SUB:
                        type = "subs";
                        break;
                    case WISH:
                    case UNLIMITED_ACCESS:
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }

                builder.setType(type);

                final SkuDetailsParams skuDetailsParams = builder.build();

                BillingHelper.this.billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {

                    @Override
                    public final void onSkuDetailsResponse(BillingResult result, List<SkuDetails> detailList) {

                        if (result.getResponseCode() == 0) {

                            if (detailList.isEmpty()) {

                                class NoPurchaseCallback extends Lambda<Unit> implements Function0<Unit> {
                                    public NoPurchaseCallback() {
                                        super(0);
                                    }

                                    public final void run() {
                                        callback.invoke(false, null);
                                    }

                                    @Override
                                    public Unit invoke() {
                                        this.run();
                                        return Unit.INSTANCE;
                                    }
                                }
                                ZodiacApp.Companion.getMainHandler().post(new NoPurchaseCallback()::run);

                            } else {

                                class PurchaseFoundCallback extends Lambda<Unit> implements Function0<Unit> {
                                    public PurchaseFoundCallback() {
                                        super(0);
                                    }

                                    public final void run() {
                                        callback.invoke(true, detailList.get(0));
                                    }

                                    @Override
                                    public Unit invoke() {
                                        this.run();
                                        return Unit.INSTANCE;
                                    }
                                }
                                ZodiacApp.Companion.getMainHandler().post(new PurchaseFoundCallback()::run);

                            }

                        } else {
                            AnalyticsLogger.logThrowable(new RuntimeException(BillingHelper.this.describeResult(result)));

                            class FailureCallback extends Lambda<Unit> implements Function0<Unit> {
                                public FailureCallback() {
                                    super(0);
                                }

                                public final void run() {
                                    callback.invoke(false, null);
                                }

                                @Override
                                public Unit invoke() {
                                    this.run();
                                    return Unit.INSTANCE;
                                }
                            }
                            ZodiacApp.Companion.getMainHandler().post(new FailureCallback()::run);

                        }

                    }
                });

            }

        };

        if (connected) {
            runnable.run();
        } else {
            runWhenConnected(new RunnableAction5(runnable));
        }

    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * Maps a response code to a lower-case name for logs, for example 4 gives item_unavailable and
     * 5 gives billing_unavailable; codes with no case, including 0 and 6, give unknown_error. The
     * initial value is always replaced by the switch.
     */
    public final String describeResult(@NotNull BillingResult result) {
        final int code = result.getResponseCode();

        String name = "BILLING_UNAVAILABLE";

        switch (code) {
            case -3:
                name = "SERVICE_TIMEOUT";
                break;
            case -2:
                name = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                name = "SERVICE_DISCONNECTED";
                break;
            case 1:
                name = "USER_CANCELED";
                break;
            case 2:
                name = "SERVICE_UNAVAILABLE";
                break;
            case 3:
            case 5:
                name = "BILLING_UNAVAILABLE";
                break;
            case 4:
                name = "ITEM_UNAVAILABLE";
                break;
            case 7:
                name = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                name = "ITEM_NOT_OWNED";
                break;
            default:
                name = "UNKNOWN_ERROR";
        }

        // Locale.ROOT keeps the lower-casing the same on every device locale.
        Locale locale = Locale.ROOT;

        name = name.toLowerCase(locale);

        return name;

    }

    /**
     * Opens the store purchase screen for the given details on this helper's activity; the outcome
     * arrives later in PurchaseUpdateListener, not here.
     */
    public final void launchBillingFlow(@NotNull final SkuDetails detail) {

        final Runnable runnable = new Runnable() {

            @Override
            public final void run() {

                final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

                builder.setSkuDetails(detail);

                final BillingFlowParams flowParams = builder.build();

                billingClient.launchBillingFlow(activity, flowParams);

            }

        };

        if (connected) {
            runnable.run();
        } else {
            runWhenConnected(new RunnableAction6(runnable));
        }

    }

    public final void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Posts the purchase token, order id, SKU and app package name to the verify endpoint of this
     * helper's product type; VerifyResponseHandler takes the reply and decides between
     * acknowledging and reporting failure.
     */
    public final void verifyPurchase(@NotNull final Purchase purchase) {

        final Map<String, String> param = MapsKt.mapOf(TuplesKt.to("token", purchase.getPurchaseToken()), TuplesKt.to("order", purchase.getOrderId()), TuplesKt.to("sku", purchase.getSku()), TuplesKt.to("app", ZodiacApp.Companion.getInstance().getPackageName()));

        String url;

        switch (product) {

            case SUB:
                url = "/sub/verify";
                break;
            case UNLIMITED_ACCESS:
                url = "/unlimited/verify";
                break;
            case WISH:
                url = "/wishcoin/verify";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        ZodiacApp.Companion.getApiClient().post(url, param, new VerifyResponseHandler(this, purchase));

    }

}
