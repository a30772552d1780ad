/*
 * Describes a subscription offer: name, SKU, price, and period, trial and grace as strings.
 */
package com.mivelor.zodiac.model.billing

data class Subscription(
    val name: String,
    val sku: String,
    val price: Float,
    val period: String,
    val trial: String,
    val grace: String,
)
