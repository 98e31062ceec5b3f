/*
 * Serializable enum of two system cancellation reasons, which kotlinx serializes by constant name,
 * so a rename changes the stored value.
 */
package com.evrinor.payments.model

import kotlinx.serialization.Serializable

@Serializable
enum class SystemCancellationReason {
    SwitchingFromFreeToPaid,
    CaughtInExpiredSubscriptionCheck
}
