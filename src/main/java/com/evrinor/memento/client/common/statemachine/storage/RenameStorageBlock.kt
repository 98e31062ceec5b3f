/*
 * Renames a remote storage record. It copies the current record with the new name and sends the
 * copy through the credentials use-case client. It then reports RenameStorageSuccess, with the
 * returned hash and the caller's operation id, to the super machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal class RenameStorageBlock(
    private val containsKey: Boolean,
    private val storageId: String,
    private val newName: String,
    private val operationId: UInt
) : BlockInSubMachineScope<UserFileStorageSubMachine> {

    override suspend fun invoke(subMachine: UserFileStorageSubMachine) {
        if (containsKey) {
            val currentRecord = subMachine.remoteStorageProvider.getCurrentRecordForStorageController(storageId)
            val newRecord = currentRecord.copy(
                remoteStorageMementoName = newName
            )

            val newRecordHash = subMachine.manageRemoteStorageCredentialsUseCaseClient.renameRemoteStorageProviderRecord(storageId, newRecord)
            subMachine.superMachine.process(
                RenameStorageSuccess(
                    storageId = storageId,
                    newHash = newRecordHash,
                    operationId = operationId,
                    newName = newName
                )
            )
        } else {
            // When containsKey is false, the record is never looked up and no event is sent; the
            // caller gets the exception.
            throw RuntimeException("No storage with id $storageId")
        }
    }

}
