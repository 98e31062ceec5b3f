package com.evrinor.memento.common.components

import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord

/**
 * The user's remote storage accounts: one controller per stored record, and the hash of the
 * records as the memento server last reported it.
 */
interface RemoteStorageProvider : StorageProvider {
    fun addStorageController(storageControllerId: StorageControllerId, credentials: RemoteStorageProviderRecord)

    fun updateStorageControllerCredentials(storageControllerId: StorageControllerId, credentials: AuthorizationAndRefreshToken)

    fun updateStorageControllerName(storageControllerId: StorageControllerId, newName: String)

    fun getAllControllers(): List<RemoteStorageController>

    fun removeAccount(storageControllerId: StorageControllerId)

    fun getCurrentRecordForStorageController(storageControllerId: StorageControllerId): RemoteStorageProviderRecord

    fun getCurrentRecordsHash(): HashedData

    fun updateCurrentRecordsHash(hash: HashedData)

    fun reset()
}
