package com.evrinor.memento.client.common.statemachine.storage

import kotlin.time.Duration.Companion.minutes

/**
 * Constants for token expiry handling.
 */
object TokenExpiryConstants {
    /**
     * Margin applied before a token's expiry time.
     */
    val expiryMarginDuration: kotlin.time.Duration = 10.minutes
}
