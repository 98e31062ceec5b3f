package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

/**
 * Serializable storage action for the storageId; operationId is the adding operation that the sync
 * completes, when an account is added again on this device.
 */
@Serializable
data class OAuthTokenSynced(
    val storageId: String,
    val operationId: UInt? = null,
) : ManageStorageAction()
