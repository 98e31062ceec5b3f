package com.evrinor.memento.common.components

interface StorageProvider {


    /**
     * Set equality means a controller appears at most once here.
     */
    fun getAllStorageControllers(): Set<StorageController>

    fun listStorageIds(): Set<String>

    /**
     * Returns the storage controller with provided id or null if none was found
     */
    fun getStorageController(storageControllerId: String): StorageController?

}
