package com.evrinor.payments.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant breaks decoding existing data.
 */
@Serializable
enum class AdminCancellationReason {
    /**
     * User requested cancellation of his subscription
     */
    UserRequested,
    /**
     * User banned by the administrator or another privileged user
     */
    UserBanned,
    /**
     * User refunded by the administrator or another privileged user
     */
    Refunded,
}
