/*
 * Holds a purchasable product's name, SKU and price as a Float.
 */
package com.mivelor.zodiac.model.billing

data class BillingProduct(
    val name: String,
    val sku: String,
    val price: Float,
)
