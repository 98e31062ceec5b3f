/*
 * Casts the action to UserRequestedFileDeletion and deletes its file item using permanentDelete.
 */
package com.evrinor.memento.client.common.statemachine.storage

suspend fun UserFileStorageSubMachine.deleteFileItem(action: FileStorageAction) {
    (action as UserRequestedFileDeletion).let {
        it.fileItem.delete(it.permanentDelete)
    }
}
