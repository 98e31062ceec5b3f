/*
 * Serializable ManageStorageAction holding the removed storage id, a new HashedData value and an
 * optional operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.generated.serialization.versioned.evrinor_crypto.HashedDataDataModelMarkerSerializer
import kotlinx.serialization.Serializable

/**
 * HashedData goes through an explicit serializer; unlike RemoveStorageFailure, operationId here
 * may be null.
 */
@Serializable
data class RemoveStorageSuccess(
    val removedStorageId: String,
    @Serializable(with = HashedDataDataModelMarkerSerializer::class)
    val newHash: HashedData,
    val operationId: UInt?
) : ManageStorageAction()
