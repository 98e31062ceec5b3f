/*
 * Reducer for user actions on single file items, all following one path. A request adds an
 * operation, which yields its id. It launches the work with that id in the sub-machine scope and
 * returns the state holding the new running operation at once. The launched work later sends a
 * success or failure action carrying the same id, and complete() turns that into the operation's
 * final status. The id must come from addOperation before the launch, because the result actions
 * find their operation only by it.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * Deletion (to the trash or permanently), renaming and folder creation, each an operation that
 * ends with its success or failure; a name the target's rules refuse keeps its problems until the
 * user has seen them.
 */
internal suspend fun UserFileStorageSubMachine.handleFileItemAction(
    substate: UserFileStorageState,
    action: FileStorageAction
): UserFileStorageState {
    val strings = MementoStrings.mementoUserStorageSubMachineStrings
    // Ignores ids no longer running, for example a result arriving after the operation was already
    // completed, so a late result changes nothing and triggers no refresh.
    fun complete(id: UInt, status: OperationStatus, message: String, storageId: String? = null): UserFileStorageState {
        if (!substate.operations.runningOperationsMap.containsKey(id)) return substate
        // Only success paths pass a storage id, so only they launch a refresh of that storage's
        // listing; failures leave the listing as it is.
        storageId?.let { launchInSubMachineScope { superMachine.process(UserRefreshedSingleStorage(it)) } }
        return substate.copy(operations = substate.operations.completeOperation(id, status, message))
    }
    // RenameOrCreateFolderFailure adds its problem under the operation id even when complete found
    // no running operation; the entry stays in renameOrCreateFolderProblemMap until
    // UserSawRenameProblems removes that id.
    return when (action) {
        is UserRequestedFileDeletion -> {
            val (operations, id) = substate.operations.addOperation(DeletingFileItemOperation(action.fileItem.name, action.fileItem is MementoFolder))
            launchInSubMachineScope { runFileDeletion(action, id) }
            substate.copy(operations = operations)
        }
        is DeletionSuccess -> complete(action.operationId, OperationStatus.SUCCESS, strings.success, action.deletedItem.storageControllerId)
        is DeletionFailure -> complete(action.operationId, OperationStatus.FAILURE, strings.operationFailed(action.reason))
        is UserRequestedRename -> {
            val (operations, id) = substate.operations.addOperation(
                RenamingFileItemOperation(action.fileItem.name, action.newName, action.fileItem is MementoFolder)
            )
            launchInSubMachineScope { renameWithTokenExceptions(action, id, action.newName) }
            substate.copy(operations = operations)
        }
        is RenameSuccess -> complete(action.operationId, OperationStatus.SUCCESS, strings.success, action.renamedItem.storageControllerId)
        is UserRequestedFolderCreation -> {
            val (operations, id) = substate.operations.addOperation(CreatingFolderOperation(action.name))
            // folderCreationHandler(action, id) returns a block, which is then called with this
            // sub-machine and the launch block's receiver.
            launchInSubMachineScope { folderCreationHandler(action, id)(this@handleFileItemAction, this) }
            substate.copy(operations = operations)
        }
        is CreateFolderSuccess -> complete(
            action.operationId, OperationStatus.SUCCESS, strings.creatingFolderSuccess(action.createdFolder.name), action.createdFolder.storageControllerId
        )
        is CreateFolderFailure -> complete(action.operationId, OperationStatus.FAILURE, strings.creatingFolderFailure(action.failedFolderName, action.reason))
        is RenameOrCreateFolderFailure -> complete(action.operationId, OperationStatus.FAILURE, strings.failure)
            .let { it.copy(renameOrCreateFolderProblemMap = it.renameOrCreateFolderProblemMap + (action.operationId to action.problem)) }
        is UserSawRenameProblems -> substate.copy(renameOrCreateFolderProblemMap = substate.renameOrCreateFolderProblemMap - action.operationId)
        else -> substate
    }
}
