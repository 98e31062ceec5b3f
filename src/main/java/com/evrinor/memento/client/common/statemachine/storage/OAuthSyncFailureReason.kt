/*
 * Serializable enum of the two OAuth sync failure reasons, UNKNOWN and WRONG_SCOPE.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
enum class OAuthSyncFailureReason {
    UNKNOWN,
    WRONG_SCOPE
}
