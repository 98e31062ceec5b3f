/*
 * Extension handlers for removing a storage record: the success path deletes the record and
 * forwards the returned hash to the super machine, while the account path hands that hash to the
 * remote storage provider instead.
 */
package com.evrinor.memento.client.common.statemachine.storage

suspend fun UserFileStorageSubMachine.removeStorageSubstate(containsStorageId: Boolean, storageId: String, operationId: UInt?) {
    // A storage unknown locally is still deleted; the flag only adds a warning.
    if (containsStorageId == false) {
        //It's remote only storage
        logger.warn("Removing remote only remote storage id $storageId")
    }
    val newHash = manageRemoteStorageCredentialsUseCaseClient.deleteRemoteStorageProviderRecord(storageId)
    superMachine.process(
        RemoveStorageSuccess(storageId, newHash, operationId)
    )
}

/** Drops the record of an account whose token was refused from the memento server. */
suspend fun UserFileStorageSubMachine.removeAccountUseCase(storageId: String) {
    remoteStorageProvider.updateCurrentRecordsHash(
        manageRemoteStorageCredentialsUseCaseClient.deleteRemoteStorageProviderRecord(storageId)
    )
}

suspend fun UserFileStorageSubMachine.removeStorageFailureHandler(storageId: String, operationId: UInt) {
    superMachine.process(RemoveStorageFailure(storageId, operationId))
}

fun UserFileStorageSubMachine.removeLocalFailureHandler(storageId: String) {
    logger.warn("Removing the record of storage $storageId failed")
}
