/*
 * Serializable ManageStorageAction reporting a storage rename result, with the storage id, new
 * name, new hash and operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.generated.serialization.versioned.evrinor_crypto.HashedDataDataModelMarkerSerializer
import kotlinx.serialization.Serializable

/**
 * newHash is encoded with HashedDataDataModelMarkerSerializer, while the other fields use the
 * kotlinx defaults.
 */
@Serializable
data class RenameStorageSuccess (
    val storageId: String,
    @Serializable(HashedDataDataModelMarkerSerializer::class)
    val newHash: HashedData,
    val operationId: UInt,
    val newName: String,
    ) : ManageStorageAction()
