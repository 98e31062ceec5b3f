/*
 * Tests whether an instant lies strictly inside a fixed one-day UTC window.
 */
package com.evrinor.memento.client.compose.screens.payments

import kotlinx.datetime.Instant

object BetaHelper {
    val startOfFirstOfSeptember = Instant.parse("2024-09-01T00:00:00Z")
    val endOfFirstOfSeptember = Instant.parse("2024-09-02T00:00:00Z")
    fun isInstantOnFirstOfSeptember(instant: Instant): Boolean {
        // Both bounds are exclusive, so the exact start instant returns false.
        return instant > startOfFirstOfSeptember && instant < endOfFirstOfSeptember
    }
}
