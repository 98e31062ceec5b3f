package com.evrinor.memento.common.components

import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord

/**
 * The records of remote storages, for a controller under test to read its token from; the
 * registry of controllers itself (RemoteStorageProviderImpl) is not needed for that.
 */
class RecordRemoteStorageProvider(val records: MutableMap<StorageControllerId, RemoteStorageProviderRecord> = mutableMapOf()) : RemoteStorageProvider {
    override fun getCurrentRecordForStorageController(storageControllerId: StorageControllerId) = records.getValue(storageControllerId)

    override fun addStorageController(storageControllerId: StorageControllerId, credentials: RemoteStorageProviderRecord) {
        records[storageControllerId] = credentials
    }

    override fun updateStorageControllerCredentials(storageControllerId: StorageControllerId, credentials: AuthorizationAndRefreshToken) {
        records[storageControllerId] = records.getValue(storageControllerId).copy(authorizationAndRefreshToken = credentials)
    }

    override fun updateStorageControllerName(storageControllerId: StorageControllerId, newName: String) {
        records[storageControllerId] = records.getValue(storageControllerId).copy(remoteStorageMementoName = newName)
    }

    override fun removeAccount(storageControllerId: StorageControllerId) {
        records.remove(storageControllerId)
    }

    override fun listStorageIds(): Set<String> = records.keys

    override fun getAllStorageControllers(): Set<StorageController> = error("No controllers here")
    override fun getStorageController(storageControllerId: String): StorageController = error("No controllers here")
    override fun getAllControllers(): List<RemoteStorageController> = error("No controllers here")
    override fun getCurrentRecordsHash(): HashedData = error("No records hash here")
    override fun updateCurrentRecordsHash(hash: HashedData) = error("No records hash here")
    override fun reset() = records.clear()
}
