/*
 * Serializable enum of three user cancellation reasons, which kotlinx serializes by constant name.
 */
package com.evrinor.payments.model

import kotlinx.serialization.Serializable

@Serializable
enum class UserCancellationReason {
    UserDecision,
    Upgrading,
    PaymentFailed
}
