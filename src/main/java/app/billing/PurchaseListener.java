/*
 * Receives purchase and billing-connection events. Success, restore and connect have empty
 * defaults, so implementers may skip them, while the remaining seven methods must be implemented.
 */
package app.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;

public interface PurchaseListener {
    default void onPurchaseSuccess(@NonNull Purchase purchase) {
    }

    default void onPurchaseRestored(@NonNull Purchase purchase) {
    }

    void onPurchaseAcknowledged();

    void onPurchaseError(Purchase purchase);

    void onPurchaseFailed(Purchase purchase);

    void onPurchaseCancelled();

    default void onBillingConnected() {
    }
    
    void onProductsLoaded();

    void onBillingDisconnected();

    void onBillingError();
}
