/*
 * Describes an unlimited-access offer with a Recurrence period, an activation flag and two Float
 * prices.
 */
package com.mivelor.zodiac.model.billing

import app.model.Recurrence

data class UnlimitedAccess(
    val name: String,
    val sku: String,
    val period: Recurrence,
    val activated: Boolean,
    val real: Float,
    val full: Float,
)
