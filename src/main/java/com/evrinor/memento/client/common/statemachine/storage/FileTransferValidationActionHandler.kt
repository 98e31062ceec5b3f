/*
 * Turns file-transfer problems into user-facing strings and turns file-transfer validation actions
 * into new UserFileStorageState values for the storage sub-machine. A validation request either
 * registers a verification operation and checks it in the background, or parks itself until the
 * user answers a metered-network permission prompt. A validation success sends one copy-or-move
 * request per source item to the super machine. Transfer failures are stored in transferProblemMap
 * under their operation id, where the user's solutions are recorded one at a time or all at once;
 * once every problem has a solution, the transfer is rerun with them. Side effects are launched in
 * the sub-machine scope, so each branch returns the new state without waiting for them.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.ResumeOperation
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.common.components.LocalStorageController
import com.evrinor.memento.common.components.file_validation.FileTransferProblem
import com.evrinor.memento.common.components.file_validation.checkIfTargetIsDescendantOfSource
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * The when has no else branch, so adding a FileTransferProblem constant requires a matching branch
 * here.
 */
fun FileTransferProblem.describe(): String {
    return when (this) {
        FileTransferProblem.TWO_FILES_WITH_SAME_NAME -> MementoStrings.actionProblemsString.twoFilesWithSameName
        FileTransferProblem.TWO_FOLDERS_WITH_SAME_NAME -> MementoStrings.actionProblemsString.twoFoldersWithSameName
        FileTransferProblem.FILE_AND_FOLDER_WITH_SAME_NAME -> MementoStrings.actionProblemsString.fileAndFolderWithSameName
        FileTransferProblem.MULTIPLE_ITEMS_IN_TARGET_FOLDER_WITH_SAME_NAME -> MementoStrings.actionProblemsString.multipleItemsWithSameName
        FileTransferProblem.SOURCE_ITEM_WITH_SAME_NAME -> MementoStrings.actionProblemsString.sourceItemsWithSameName
        FileTransferProblem.SAME_NAME_DIFFERENT_CAPITALISATION -> MementoStrings.actionProblemsString.sameNameDifferentCapitalisation
        FileTransferProblem.EMPTY_FILE_UNALLOWED -> MementoStrings.actionProblemsString.emptyFileUnallowed
        // These four problems return an empty string instead of a localized message.
        FileTransferProblem.FILE_HAS_FORBIDDEN_CHARACTERS -> ""
        FileTransferProblem.FILE_HAS_FORBIDDEN_ENDING_CHARACTER -> ""
        FileTransferProblem.FILE_HAS_FORBIDDEN_NAME -> ""
        FileTransferProblem.NOT_ENOUGH_SPACE -> ""
    }
}

/**
 * Each branch builds a copy of substate from the action; work that touches storage or other
 * actions is launched in the sub-machine scope, not done inline.
 */
suspend fun UserFileStorageSubMachine.handleTransferValidationAction(
    superstate: SuperState,
    substate: UserFileStorageState,
    action: FileTransferValidationAction
): UserFileStorageState {
    return when (action) {
        is RequestFileTransferValidation -> {
            val sourceSet = action.sourceSet
            val target = action.target
            when {
                // If any source item has no parent, the request is dropped and the state is
                // returned unchanged, with no operation or notification.
                sourceSet.filter { it.parent == null }.isNotEmpty() -> substate
                // An empty source set is also dropped. So is a target that
                // checkIfTargetIsDescendantOfSource reports as inside the source set, such as a
                // folder copied into its own subfolder.
                sourceSet.isEmpty() || checkIfTargetIsDescendantOfSource(sourceSet, target) -> substate
                else -> {
                    val targetStorageController = target.storageController
                    // A transfer counts as remote as soon as the target or any single source uses
                    // a storage controller other than LocalStorageController. For example, two
                    // local files copied into a remote folder give true.
                    val hasRemoteElements = targetStorageController !is LocalStorageController ||
                        sourceSet.any { it.storageController !is LocalStorageController }
                    // The network counts as metered whenever isNetworkMeteredAndId is non-null;
                    // its contents are not inspected here.
                    val isNetworkMetered = substate.isNetworkMeteredAndId != null

                    // Validation goes ahead at once unless all three hold: something is remote,
                    // the network is metered, and the request has no metered permission yet. A
                    // remote target on a metered network with meteredPermitted false falls through
                    // to the permission prompt.
                    if (!hasRemoteElements || !isNetworkMetered || action.meteredPermitted) {
                        //Local transfers don't need permission check
                        //And if we have it, we can just perform validation and not ask the user
                        val (newOperationsMap, operationId) = substate.operations.addOperation(
                            FileTransferVerificationOperation(action.transferOperation, sourceSet)
                        )
                        // The verification runs in a coroutine, and operationId is passed along so
                        // its result can be tied to the operation just added to newOperationsMap.
                        launchInSubMachineScope {
                            handleTokenExceptions(
                                action = action,
                                operationId = operationId,
                                operation = {
                                    checkTransferValidation(sourceSet, action, target, this@handleTransferValidationAction, operationId)
                                }
                            )
                        }
                        // The notification wording depends only on whether the operation is COPY;
                        // MOVE gets the non-copy text.
                        val modifiedOperationsMap = newOperationsMap.addAdHocNotification(
                            MementoStrings.mementoUserStorageSubMachineStrings.startingOperation(
                                action.transferOperation == TransferOperationType.COPY
                            )
                        )
                        substate.copy(
                            operations = modifiedOperationsMap
                        )
                    } else {
                        // isRunningTransfer = false marks the prompt as belonging to this parked
                        // validation request. MeteredPermissionGranted uses that flag to replay
                        // the request instead of resuming running transfers.
                        substate.copy(
                            meteredPermissionRequest = MeteredPermissionRequest(isRunningTransfer = false),
                            validationRequestWaitingForPermission = action
                        )
                    }
                }
            }
        }
        is FileTransferSourceValidationFailure -> {
            // The verification operation ends as a failure, and its problem list is kept in
            // sourceProblemMap.
            val modifiedOperations =
                substate.operations.completeOperation(
                    action.operationId,
                    completionStatus = OperationStatus.FAILURE,
                    completionMessage = EvriNorStrings.commonStrings.failure
                )
            // Map plus replaces any earlier list stored under the same operation id.
            val modifiedSourceProblem = substate.sourceProblemMap + (action.operationId to action.failureList)
            substate.copy(
                operations = modifiedOperations, sourceProblemMap = modifiedSourceProblem
            )
        }
        is FileTransferValidationSuccess -> {
            logger.debug("Validation success")
            // A success without an operationId completes nothing and keeps the operations as they
            // are.
            var modifiedOperations = if (action.operationId != null) {
                substate.operations
                    .completeOperation(
                        action.operationId,
                        completionStatus = OperationStatus.SUCCESS,
                        completionMessage = EvriNorStrings.commonStrings.success
                    )
            } else {
                substate.operations
            }
            val sourceSet = action.sourceSet
            val target = action.target

            // The per-item requests are dispatched one after another inside a single coroutine, in
            // the iteration order of sourceSet.
            launchInSubMachineScope {
                logger.debug("Starting transfer operations for ${sourceSet.size} elements")
                sourceSet.forEach { storageItem ->
                    when (action.transferOperation) {
                        TransferOperationType.COPY -> {
                            when (storageItem) {
                                is MementoFile -> {
                                    // singleOrNull yields null when zero or several modifications
                                    // match this file. With two matching entries, the file is sent
                                    // with overwrite = false and no new name.
                                    val fileSpecificModification =
                                        action.modificationDuringTransfer.singleOrNull { it.fileItem == storageItem }
                                    val overwrite = fileSpecificModification?.overwrite ?: false
                                    val newNameDuringTransfer = fileSpecificModification?.newName
                                    superMachine.process(
                                        UserRequestedCopyOrMoveFile(
                                            sourceFile = storageItem,
                                            destinationFolder = target,
                                            overwrite = overwrite,
                                            overrideName = newNameDuringTransfer,
                                            isMove = false,
                                            meteredAlwaysDenied = action.meteredAlwaysDenied,
                                            meteredAlwaysPermitted = action.meteredAlwaysPermitted
                                        )
                                    )
                                }
                                is MementoFolder -> {
                                    // Folders get the whole modification list, not one matching
                                    // entry, so each folder request receives every modification
                                    // the action carries.
                                    superMachine.process(
                                        UserRequestedCopyOrMoveFolder(
                                            sourceFolder = storageItem,
                                            destinationFolder = target,
                                            modificationDuringTransfer = action.modificationDuringTransfer,
                                            isMove = false,
                                            meteredAlwaysDenied = action.meteredAlwaysDenied,
                                            meteredAlwaysPermitted = action.meteredAlwaysPermitted
                                        )
                                    )
                                }
                            }
                        }
                        // MOVE mirrors the COPY branch; the only difference is isMove = true.
                        TransferOperationType.MOVE -> {
                            when (storageItem) {
                                is MementoFile -> {
                                    val fileSpecificModification =
                                        action.modificationDuringTransfer.singleOrNull { it.fileItem == storageItem }
                                    val overwrite = fileSpecificModification?.overwrite ?: false
                                    val newNameDuringTransfer = fileSpecificModification?.newName
                                    superMachine.process(
                                        UserRequestedCopyOrMoveFile(
                                            sourceFile = storageItem,
                                            destinationFolder = target,
                                            overwrite = overwrite,
                                            overrideName = newNameDuringTransfer,
                                            isMove = true,
                                            meteredAlwaysDenied = action.meteredAlwaysDenied,
                                            meteredAlwaysPermitted = action.meteredAlwaysPermitted
                                        )
                                    )
                                }
                                is MementoFolder -> {
                                    superMachine.process(
                                        UserRequestedCopyOrMoveFolder(
                                            sourceFolder = storageItem,
                                            destinationFolder = target,
                                            modificationDuringTransfer = action.modificationDuringTransfer,
                                            isMove = true,
                                            meteredAlwaysDenied = action.meteredAlwaysDenied,
                                            meteredAlwaysPermitted = action.meteredAlwaysPermitted
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The state is returned before any of the launched copy or move requests have been
            // processed.
            substate.copy(
                operations = modifiedOperations
            )
        }
        is FileTransferTransferValidationFailure -> {
            // The verification operation ends as a failure, and its problems are kept so the user
            // can choose solutions.
            val modifiedOperations =
                substate.operations.completeOperation(
                    action.operationId,
                    completionStatus = OperationStatus.FAILURE,
                    completionMessage = EvriNorStrings.commonStrings.failure
                )

            // The stored entry is keyed by the operation id, which the solve actions below look up
            // as transferId.
            val modifiedTransferProblemsMap =
                substate.transferProblemMap + (action.operationId to action.transferProblemsAndSolutions)

            substate.copy(
                operations = modifiedOperations,
                transferProblemMap = modifiedTransferProblemsMap
            )
        }
        is UserSolvedSingleTransferProblem -> {
            // A transferId with no stored problems throws. This includes an id whose entry was
            // removed after all its problems were solved.
            val itemImTransferWithProblems = substate.transferProblemMap[action.transferId]
                ?: throw RuntimeException("No transfer with id: ${action.transferId} ")

            val transferProblemsAndSolutions = itemImTransferWithProblems
            val problemSolution = action.solutionEnum
            // Exactly one problem must match the id and still lack a solution. An already-solved
            // problem, or two matching unsolved ones, throws.
            val unsolvedProblem = transferProblemsAndSolutions.transferProblems.singleOrNull {
                it.problemId == action.problemId && it.problemSolution == null
            } ?: throw RuntimeException(
                "No or multiple problems with id: ${action.problemId}"
            )
            val solvedProblem = unsolvedProblem.copy(problemSolution = problemSolution)

            // The unsolved entry is swapped for its solved copy; every other problem is left as it
            // was.
            val modifiedProblemList =
                transferProblemsAndSolutions.transferProblems - unsolvedProblem + solvedProblem

            val newTransferProblemsAndSolutions =
                transferProblemsAndSolutions.copy(transferProblems = modifiedProblemList)

            // Removing the key and adding it back has the same effect as overwriting the entry for
            // this transfer.
            val modifiedTransferProblemMap =
                substate.transferProblemMap.minus(action.transferId) + (action.transferId to newTransferProblemsAndSolutions)

            //If all problems were solved, we can proceed with transfer
            val allSolved =
                !newTransferProblemsAndSolutions.transferProblems.any { it.problemSolution == null }
            if (allSolved) {
                // Only a fully solved problem set reruns the transfer, and exceptions from that
                // rerun go to handleValidationException.
                launchInSubMachineScope {
                    handleTokenExceptions(
                        action = action,
                        operationId = null,
                        onFailure = { handleValidationException(it) },
                        operation = { handleTransferWithSolution(newTransferProblemsAndSolutions) }
                    )
                }
            }

            // Once every problem is solved, the entry is dropped instead of storing the updated
            // copy, because the rerun launched above already holds
            // newTransferProblemsAndSolutions.
            substate.copy(
                transferProblemMap = if (allSolved) {
                    substate.transferProblemMap.minus(action.transferId)
                } else {
                    modifiedTransferProblemMap
                }
            )
        }
        is UserSolvedMultipleTransferProblems -> {
            // A missing transferId fails here with a NullPointerException rather than the
            // RuntimeException used in the other branches.
            val itemImTransferWithProblems = substate.transferProblemMap[action.transferId]!!
            val problemSolution = action.solutionEnum

            // partition puts already-solved problems in first and unsolved ones in second. Only
            // the unsolved ones take the chosen solution: with three problems, one already solved
            // as A, applying B gives two B and one A.
            val solveEverything = itemImTransferWithProblems.transferProblems.partition {
                it.problemSolution != null
            }

            val solvedProblemList =
                solveEverything.second.map { it.copy(problemSolution = problemSolution) } + solveEverything.first

            // handleSolvedProblems receives both the completed list and the entry as it was before
            // this action.
            launchInSubMachineScope {
                handleTokenExceptions(
                    action = action,
                    operationId = null,
                    operation = { handleSolvedProblems(solvedProblemList, itemImTransferWithProblems) }
                )
            }
            // The entry is removed at once, so later solve actions for this transferId throw.
            val modifiedTransferProblemsMap = substate.transferProblemMap.minus(action.transferId)
            substate.copy(
                transferProblemMap = modifiedTransferProblemsMap
            )
        }
        is UserClickedApplyToAll -> {
            // The id is checked before anything is launched, so an unknown transfer throws here
            // instead of reaching the non-null assertion in UserSolvedMultipleTransferProblems.
            if (substate.transferProblemMap[action.transferId] == null) {
                throw RuntimeException("No transfer with id: ${action.transferId} ")
            } else {
                // The choice is sent back through the super machine as
                // UserSolvedMultipleTransferProblems, and this branch returns the state unchanged.
                launchInSubMachineScope {
                    superMachine.process(
                        UserSolvedMultipleTransferProblems(
                            transferId = action.transferId,
                            solutionEnum = action.solutionEnum
                        )
                    )
                }
                substate
            }
        }
        is MeteredPermissionGranted -> {
            // When there is no prompt, or the prompt came from a running transfer, the grant
            // resumes running file and folder transfer operations instead of replaying a parked
            // request.
            if (substate.meteredPermissionRequest == null || substate.meteredPermissionRequest.isRunningTransfer) {
                val runningTransferIds =
                    substate.operations.runningOperationsMap.filter { it.value is FileTransferOperation || it.value is FolderTransferOperation }
                        .keys

                logger.debug("Running transfer ids $runningTransferIds")
                // Transfers already marked always denied or always permitted are left alone. For
                // example, running ids {1, 2, 3} with denied {2} and permitted {3} resume only 1.
                val transfersNeedingPermission = runningTransferIds
                    .minus(substate.transfersAlwaysDeniedForMetered)
                    .minus(substate.transfersAlwaysPermittedForMetered)
                launchInSubMachineScope {
                    transfersNeedingPermission.forEach {
                        superMachine.process(ResumeOperation(it))
                    }
                }
            } else {
                // The parked request is replayed with meteredPermitted = true so it passes the
                // permission check, and dontAskAgain becomes meteredAlwaysPermitted. If no request
                // is parked, nothing is sent.
                launchInSubMachineScope {
                    substate.validationRequestWaitingForPermission?.let { request ->
                        superMachine.process(
                            request.copy(
                                meteredPermitted = true,
                                meteredAlwaysPermitted = action.dontAskAgain
                            )
                        )
                    }
                }
            }
            // Both fields are cleared whichever branch ran, which closes the prompt.
            substate.copy(
                meteredPermissionRequest = null,
                validationRequestWaitingForPermission = null
            )
        }
        is MeteredPermissionDenied -> {
            // A parked request is not dropped on denial. It is queued in
            // requestsWaitingForNonMeteredConnection with meteredAlwaysDenied set from
            // dontAskAgain; with nothing parked, only the prompt is cleared.
            substate.validationRequestWaitingForPermission?.let {
                substate.copy(
                    meteredPermissionRequest = null,
                    validationRequestWaitingForPermission = null,
                    requestsWaitingForNonMeteredConnection = substate.requestsWaitingForNonMeteredConnection + it.copy(
                        meteredAlwaysDenied = action.dontAskAgain
                    )
                )
            } ?: substate.copy(
                meteredPermissionRequest = null
            )
        }
    }
}
