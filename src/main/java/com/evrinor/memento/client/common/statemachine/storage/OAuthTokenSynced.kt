package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

/**
 * Serializable storage action whose only payload is the storageId.
 */
@Serializable
data class OAuthTokenSynced(
    val storageId: String,
) : ManageStorageAction()
