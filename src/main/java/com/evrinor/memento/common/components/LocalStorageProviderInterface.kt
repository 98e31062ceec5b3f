package com.evrinor.memento.common.components

/**
 * The local drives the user added as storages, each with its controller and state.
 */
interface LocalStorageProvider : StorageProvider {
    fun getLocalDrives(): Set<LocalDrive>

    fun addStorageController(drive: LocalDrive): StorageControllerId

    fun getStorageState(storageControllerId: StorageControllerId): IndividualStorageState?

    /**
     * The listener hears of drives plugged in or removed until the returned handle cancels it.
     */
    fun listenForLocalDriveChanges(addRemoveListener: LocalDriveAddRemoveListeners): ListenerCancel

    fun removeStorageController(storageControllerId: StorageControllerId)

    fun rename(storageControllerId: StorageControllerId, newName: String)

    fun reset()
}
