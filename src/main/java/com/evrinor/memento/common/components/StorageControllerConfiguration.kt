/*
 * Pairs a RemoteStorageProvider with the string id of the controller it configures.
 */
package com.evrinor.memento.common.components

data class StorageControllerConfiguration(
    val remoteStorageProvider: RemoteStorageProvider,
    val storageControllerId: String
)
