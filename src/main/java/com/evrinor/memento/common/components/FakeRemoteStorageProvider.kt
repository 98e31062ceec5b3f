/*
 * Holds remote storage controllers in memory as an implementation of RemoteStorageProvider.
 * addStorageController puts a FakeStorageController and its credentials record under the caller's
 * id in two mutable maps, which the lookup and record methods then read. A single records hash is
 * kept apart from the maps and is only written by updateCurrentRecordsHash or reset.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord

class FakeRemoteStorageProvider : RemoteStorageProvider {
    /**
     * Changed in place, so the key set returned by listStorageIds is a live view that reflects
     * later adds and removals.
     */
    private val storageControllerMap: MutableMap<String, RemoteStorageController> = mutableMapOf()
    private val storageControllerTokenMap: MutableMap<String, RemoteStorageProviderRecord> = mutableMapOf()
    private var currentHash: HashedData? = null
    override fun getAllStorageControllers(): Set<StorageController> {
        return storageControllerMap.values.toSet()
    }

    override fun addStorageController(
        storageControllerId: StorageControllerId,
        credentials: RemoteStorageProviderRecord
    ) {
        storageControllerMap[storageControllerId] = FakeStorageController(storageControllerId)
        storageControllerTokenMap[storageControllerId] = credentials
    }

    override fun updateStorageControllerCredentials(
        storageControllerId: StorageControllerId,
        credentials: AuthorizationAndRefreshToken
    ) {
        //Not used
    }

    override fun updateStorageControllerName(storageControllerId: StorageControllerId, newName: String) {
        //Not used
    }

    override fun getStorageController(storageControllerId: StorageControllerId): StorageController? {
        return storageControllerMap[storageControllerId]!!
    }

    override fun listStorageIds(): Set<StorageControllerId> {
        return storageControllerMap.keys
    }

    override fun getAllControllers(): List<RemoteStorageController> {
        return storageControllerMap.values.toList()
    }

    override fun removeAccount(storageControllerId: StorageControllerId) {
        storageControllerMap.remove(storageControllerId)
    }

    override fun getCurrentRecordForStorageController(storageControllerId: StorageControllerId): RemoteStorageProviderRecord {
        // Throws NullPointerException when no record was added for the id.
        return storageControllerTokenMap[storageControllerId]!!
    }

    override fun getCurrentRecordsHash(): HashedData {
        // Until a hash is stored, this returns the same zero-length hash that reset writes, so
        // callers get one value in either case.
        return currentHash ?: HashedData(UByteArray(0), 0)
    }

    override fun updateCurrentRecordsHash(hash: HashedData) {
        currentHash = hash
    }

    override fun reset() {
        storageControllerMap.clear()
        storageControllerTokenMap.clear()
        currentHash = HashedData(UByteArray(0), 0)
    }
}
