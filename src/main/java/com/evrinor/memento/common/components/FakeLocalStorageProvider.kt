/*
 * Keeps local storage controllers in memory as an implementation of LocalStorageProvider.
 * addStorageController stores a FakeStorageController under a random id, and the lookup, listing
 * and removal methods read that map. Per-controller state lives in a second map that only rename
 * fills, so getStorageState returns null for a controller until it is renamed.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.random.UnsecureRandomExtensions
import kotlin.random.Random

class FakeLocalStorageProvider : LocalStorageProvider {

    /**
     * Public and settable so a caller can seed controllers directly; every change assigns a new
     * map, so key sets handed out earlier keep their old contents.
     */
    var storageControllerMap: Map<String, StorageController> = mapOf()
    var storageControllerStateMap: Map<String, IndividualStorageState> = mapOf()
    override fun getLocalDrives(): Set<LocalDrive> {
        TODO("Not yet implemented")
    }

    override fun getAllStorageControllers(): Set<StorageController> {
        return storageControllerMap.values.toSet()
    }

    /**
     * The drive argument is not read, and the new controller is built with the same random id that
     * is returned.
     */
    override fun addStorageController(drive: LocalDrive): StorageControllerId {
        val randomId = UnsecureRandomExtensions.unsecureRandomUrlSafeBase64String(Random, 15)
        storageControllerMap = storageControllerMap + (randomId to FakeStorageController(randomId))
        return randomId
    }

    override fun getStorageState(storageControllerId: StorageControllerId): IndividualStorageState? {
        return storageControllerStateMap[storageControllerId]
    }

    /**
     * The listener is never called, and the returned cancel does nothing.
     */
    override fun listenForLocalDriveChanges(addRemoveListener: LocalDriveAddRemoveListeners): ListenerCancel {
        return ListenerCancel { }
    }

    override fun removeStorageController(storageControllerId: StorageControllerId) {
        storageControllerMap = storageControllerMap - storageControllerId
    }

    override fun getStorageController(storageControllerId: StorageControllerId): StorageController? {
        return storageControllerMap[storageControllerId]
    }

    override fun listStorageIds(): Set<StorageControllerId> {
        return storageControllerMap.keys
    }

    override fun reset() {
        storageControllerMap = mapOf()
        storageControllerStateMap = mapOf()
    }

    override fun rename(storageControllerId: StorageControllerId, newName: String) {
        // Throws NullPointerException when the id has no controller.
        val controller = storageControllerMap[storageControllerId]!!
        // A controller with no stored state starts from a default of TEST type, zero for both
        // unsigned values and a TREE view, before the new name is applied.
        val state = storageControllerStateMap[storageControllerId] ?: IndividualStorageState(storageControllerId, "Fake storage controller", SupportedStorageProviderType.TEST, 0UL, 0UL, FileViewType.TREE)
        val newState = state.copy(storageMementoName = newName)
        storageControllerStateMap = storageControllerStateMap + (storageControllerId to newState)
    }
}
