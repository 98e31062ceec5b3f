package com.evrinor.memento.client.common.statemachine.storage

suspend fun UserFileStorageSubMachine.removeStorageSubstate(containsStorageId: Boolean, storageId: String) {
    if (containsStorageId == false) {
        //It's remote only storage
        logger.warn("Removing remote only remote storage id $storageId")
    }
    // Runs for local and remote-only storages alike; the returned hash is carried by the success
    // event.
    val newHash = manageRemoteStorageCredentialsUseCaseClient.deleteRemoteStorageProviderRecord(storageId)
    superMachine.process(
        RemoveStorageSuccess(storageId, newHash, null, null)
    )
}
