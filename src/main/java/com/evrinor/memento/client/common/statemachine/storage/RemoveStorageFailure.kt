/*
 * Serializable ManageStorageAction pairing a storage id with a required unsigned operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class RemoveStorageFailure(
    val storageId: String,
    val operationId: UInt
) : ManageStorageAction()
