/*
 * Serializable manage-storage action for one storage id; its retry action and replaced operation
 * id may both be null.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class RequestOAuthTokenRefresh(
    val storageId: String,
    val retryAction: StorageAction?,
    val operationIdBeingReplaced: UInt?
) : ManageStorageAction()
