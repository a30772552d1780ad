/*
 * Stores billing state in shared preferences as Gson JSON strings and reads it back. Per-period
 * and per-tier keys are built from the lowercased enum name. A failed parse or serialisation
 * yields null instead of throwing. Saving the purchased subscription also posts an EventBus event
 * after the write, so subscribers that read the cache see the new value.
 */
package app.billing

import app.event.SubscriptionClearedEvent
import app.event.SubscriptionSavedEvent
import app.model.MembershipTier
import app.model.Recurrence
import com.android.billingclient.api.Purchase
import com.pixplicity.easyprefs.library.Prefs
import com.google.gson.Gson
import com.mivelor.zodiac.model.billing.BillingProduct
import com.mivelor.zodiac.model.billing.UnlimitedAccess
import org.greenrobot.eventbus.EventBus
import java.util.Locale

object BillingCache {

    fun <T> parseJson(json: String?, clazz: Class<T>): T? {
        return try {
            // A missing preference arrives as a null string, for which Gson returns null, so
            // absent keys read as null.
            Gson().fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    fun toJson2(obj: Any?): String? {
        return try {
            Gson().toJson(obj)
        } catch (e: Exception) {
            null
        }
    }

    fun getPurchasedSubscription(): Purchase? {
        return parseJson(
            Prefs.getString("billing_purchased_subscription", null),
            Purchase::class.java
        )
    }

    fun getUnlimitedAccess(period: Recurrence): UnlimitedAccess? {
        return parseJson(
            Prefs.getString("billing_unlimited_access_" + lowercaseKey(period.name), null),
            UnlimitedAccess::class.java
        )
    }

    fun getWishCoinProducts(): Map<MembershipTier, BillingProduct> {
        val result = mutableMapOf<MembershipTier, BillingProduct>()
        for (tier in MembershipTier.values()) {
            val jsonStr =
                Prefs.getString("billing_wish_coin_" + lowercaseKey(tier.name), null)
            val product = parseJson(jsonStr, BillingProduct::class.java)
            if (product != null) {
                result[tier] = product
            }
        }
        return result
    }

    fun lowercaseKey(name: String): String {
        // Locale.ROOT keeps keys the same on every device language, where a default-locale
        // lowercase could turn some letters into different characters.
        return name.lowercase(Locale.ROOT)
    }

    fun savePurchasedSubscription(j: Purchase?) {
        Prefs.putString("billing_purchased_subscription", toJson2(j))
        if (j == null) EventBus.getDefault().post(SubscriptionClearedEvent())
        else EventBus.getDefault().post(SubscriptionSavedEvent())
    }

    fun saveUnlimitedAccess(period: Recurrence, access: UnlimitedAccess?) {
        Prefs.putString(
            "billing_unlimited_access_" + lowercaseKey(period.name),
            toJson2(access)
        )
    }

    fun saveWishCoinProducts(coins: Map<MembershipTier, BillingProduct>) {
        for (tier in MembershipTier.values()) {
            // Every tier is written. A tier missing from coins overwrites its earlier entry with
            // Gson's "null" text, which reads back as no product and is skipped by
            // getWishCoinProducts.
            Prefs.putString(
                "billing_wish_coin_" + lowercaseKey(tier.name),
                toJson2(coins[tier])
            )
        }
    }

}
