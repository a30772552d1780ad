// Stand-in for Play Billing 2.x (not served): answers unpaid. Nothing is ever bought here: the
// purchase lists are empty, no product details are found and a purchase flow ends ITEM_UNAVAILABLE.
// Only a test's own call to BillingClient.Stub.setPurchases(type, ...) puts purchases in a type's list,
// and queryPurchases(type) answers with that type's list alone, as a store does. Only a test's own
// calls put products on sale (Stub.setSkuDetails, as a store's console) and end the next purchase
// flow (Stub.setNextFlow, as a buyer); a purchase made in a flow is then owned under its type.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * The test hook: the purchases the stand-in owns and the products on sale, each under its type,
     * and the buyer's outcome of the next purchase flow. Nothing in the app calls it, so the app sees
     * empty lists and a flow that ends ITEM_UNAVAILABLE unless a test sets them.
     */
    public static final class Stub {
        private static final Map<String, List<Purchase>> owned = new HashMap<>();
        private static final Map<String, List<SkuDetails>> onSale = new HashMap<>();
        private static Integer nextCode;
        private static Purchase nextPurchase;

        private Stub() {
        }

        /** Replaces the owned purchases of this type ("inapp" or "subs"); null or empty clears them. */
        public static void setPurchases(String skuType, List<Purchase> purchases) {
            synchronized (owned) {
                owned.remove(skuType);
                if (purchases != null && !purchases.isEmpty()) owned.put(skuType, new ArrayList<>(purchases));
            }
        }

        /** Replaces the products of this type on sale; null or empty clears them. */
        public static void setSkuDetails(String skuType, List<SkuDetails> details) {
            // All Stub state shares the owned map's lock, so sale lists, owned lists and the next
            // flow change together.
            synchronized (owned) {
                onSale.remove(skuType);
                if (details != null && !details.isEmpty()) onSale.put(skuType, new ArrayList<>(details));
            }
        }

        /**
         * How the buyer ends the next purchase flow of a product on sale: the response code and, with
         * OK, the purchase made (purchased or pending), which is then owned. Null purchase for none.
         */
        public static void setNextFlow(int responseCode, Purchase purchase) {
            synchronized (owned) {
                nextCode = responseCode;
                nextPurchase = purchase;
            }
        }

        static List<SkuDetails> details(String skuType, List<String> skus) {
            List<SkuDetails> found = new ArrayList<>();
            synchronized (owned) {
                List<SkuDetails> list = onSale.get(skuType);
                if (list != null)
                    for (SkuDetails d : list)
                        if (skus.contains(d.getSku())) found.add(d);
            }
            return found;
        }

        /** Ends a flow for this product as the buyer set it (once), adding a purchase made to made. */
        static BillingResult endFlow(SkuDetails product, List<Purchase> made) {
            synchronized (owned) {
                String type = null;
                for (Map.Entry<String, List<SkuDetails>> e : onSale.entrySet())
                    for (SkuDetails d : e.getValue())
                        if (product != null && d.getSku().equals(product.getSku())) type = e.getKey();
                if (type == null || nextCode == null)
                    return result(BillingResponseCode.ITEM_UNAVAILABLE, "No store is available to buy from.");
                int code = nextCode;
                if (code == BillingResponseCode.OK && nextPurchase != null) {
                    made.add(nextPurchase);
                    // A purchase made in a flow goes into the owned list of the product's type, so
                    // a later queryPurchases of that type returns it.
                    owned.computeIfAbsent(type, k -> new ArrayList<>()).add(nextPurchase);
                }
                nextCode = null;
                nextPurchase = null;
                return result(code, "");
            }
        }

        static List<Purchase> snapshot(String skuType) {
            synchronized (owned) {
                List<Purchase> list = owned.get(skuType);
                return list == null ? new ArrayList<>() : new ArrayList<>(list);
            }
        }

        /** The list that holds the purchase with this token, or null. Call with the lock held. */
        private static List<Purchase> listOf(String token) {
            for (List<Purchase> list : owned.values())
                if (indexOf(list, token) >= 0) return list;
            return null;
        }

        private static int indexOf(List<Purchase> list, String token) {
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).getPurchaseToken().equals(token)) return i;
            return -1;
        }

        static boolean acknowledge(String token) {
            synchronized (owned) {
                List<Purchase> list = listOf(token);
                if (list == null) return false;
                int i = indexOf(list, token);
                Purchase p = list.get(i);
                try {
                    JSONObject json = new JSONObject(p.getOriginalJson());
                    json.put("acknowledged", true);
                    // The stored purchase is replaced by a copy whose JSON says acknowledged, so
                    // only purchases queried afterwards show the flag, and objects already handed
                    // out keep the old one.
                    list.set(i, new Purchase(json.toString(), p.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }

        static boolean consume(String token) {
            synchronized (owned) {
                List<Purchase> list = listOf(token);
                if (list == null) return false;
                list.remove(indexOf(list, token));
                return true;
            }
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only returns this and build never checks it, whereas the library's build throws when
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    public boolean isReady() {
        return ready;
    }

    /** Connects at once; the listener hears OK on the main thread. */
    public void startConnection(final BillingClientStateListener stateListener) {
        // Never binds to a Play Store service: readiness is set before the callback is posted, and
        // setup never fails and the connection never drops.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        // Only clears the flag, so later calls answer SERVICE_DISCONNECTED.
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(disconnected(), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), Stub.snapshot(skuType));
    }

    /** The asked products of the asked type that a test put on sale: OK, with an empty list when none. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult r = ready ? result(BillingResponseCode.OK, "") : disconnected();
        final List<SkuDetails> found = ready ? Stub.details(params.getSkuType(), params.getSkusList())
                : Collections.<SkuDetails>emptyList();
        main.post(() -> responseListener.onSkuDetailsResponse(r, found));
    }

    /**
     * The flow ends as the test's buyer set it, for a product on sale; else ITEM_UNAVAILABLE, with no
     * purchase. The listener hears the end (and the purchase made) on the main thread.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> made = new ArrayList<>();
        // No purchase screen is shown and the activity is ignored: the flow ends before this
        // returns, so the returned result is the outcome itself, while the library returns only
        // whether the flow launched.
        final BillingResult r = ready ? Stub.endFlow(params.getSkuDetails(), made) : disconnected();
        main.post(() -> listener.onPurchasesUpdated(r, made.isEmpty() ? null : made));
        return r;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult r;
        if (!ready) r = disconnected();
        else if (Stub.acknowledge(params.getPurchaseToken())) r = result(BillingResponseCode.OK, "");
        else r = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(r));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult r;
        if (!ready) r = disconnected();
        else if (Stub.consume(params.getPurchaseToken())) r = result(BillingResponseCode.OK, "");
        else r = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        main.post(() -> responseListener.onConsumeResponse(r, params.getPurchaseToken()));
    }
}
