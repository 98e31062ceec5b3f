/*
 * Serializable storage action recording a failed OAuth token sync for storageId, with an optional
 * reason and exception message.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class OAuthTokenSyncFailed(
    val storageId: String,
    val reason: OAuthSyncFailureReason = OAuthSyncFailureReason.UNKNOWN,
    val exceptionMessage: String = "",
) : ManageStorageAction()
