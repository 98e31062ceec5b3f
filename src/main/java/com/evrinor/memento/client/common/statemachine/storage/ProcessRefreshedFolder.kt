/*
 * Reports a refreshed folder to the parent state machine by wrapping it, with this storage id, in
 * a RefreshFolderSuccess event.
 */
package com.evrinor.memento.client.common.statemachine.storage

class ProcessRefreshedFolder(
    private val subMachine: UserFileStorageSubMachine,
    private val storageId: String
) : suspend (PresentableFileItemNode) -> Unit {
    override suspend operator fun invoke(updatedFolder: PresentableFileItemNode) {


        subMachine.superMachine.process(
            RefreshFolderSuccess(
                storageId,
                updatedFolder
            )
        )

    }
}
