/*
 * Turns a storage controller's transfer check into a single validation result and sends it to the
 * state machine that owns the storage sub-machine. The controller's problems are mapped one by one
 * to UI problem records with a type and a localized description. They are then split into
 * source-side and target-side groups. Any source-side problem produces a source failure. Otherwise
 * target-side problems produce a failure that carries the transfer details for resolution, and no
 * problems at all produce a success event.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.DuplicateNamesNotAllowed
import com.evrinor.memento.common.components.file_validation.EmptyFileUnallowed
import com.evrinor.memento.common.components.file_validation.FileAndFolderWithSameName
import com.evrinor.memento.common.components.file_validation.FileOperationType
import com.evrinor.memento.common.components.file_validation.FileTransferProblem
import com.evrinor.memento.common.components.file_validation.FilesWithSameName
import com.evrinor.memento.common.components.file_validation.FoldersWithSameName
import com.evrinor.memento.common.components.file_validation.InsufficientStorageSpace
import com.evrinor.memento.common.components.file_validation.MultipleItemsInTargetFolderWithSameName
import com.evrinor.memento.common.components.file_validation.NameHasForbiddenCharacters
import com.evrinor.memento.common.components.file_validation.NameHasForbiddenEndingCharacters
import com.evrinor.memento.common.components.file_validation.NameIsForbidden
import com.evrinor.memento.common.components.file_validation.SameNameDifferentCapitalisationNotAllowed
import com.evrinor.memento.common.components.file_validation.UIFileActionProblem
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * Requires action to be a RequestFileTransferValidation, or the cast below throws
 * ClassCastException; operationId is passed unchanged into whichever result event is sent, so the
 * state machine can match the result to its request.
 */
internal suspend fun checkTransferValidation(sourceSet: Set<MementoFileItem>, action: FileTransferValidationAction, target: MementoFolder, receiver: UserFileStorageSubMachine, operationId: UInt) {
    // The result is discarded, so this line only makes the call fail early: NoSuchElementException
    // if sourceSet is empty, NullPointerException if the first item has no storage controller.
    sourceSet.first().storageController!!
    // The check runs on the controller of the action's own target, not on the target parameter.
    // The boolean is true only for COPY, so every other operation type is checked as a non-copy.
    val problemList = (action as RequestFileTransferValidation).target.storageController!!.checkIfTransferIsPossible(sourceSet, target, action.transferOperation == TransferOperationType.COPY)
    // Each problem's position in the controller's list becomes its UInt id, so the third problem
    // gets 2u. Because the when is used as a value and has no else, the compiler requires its
    // branches to cover every problem type.
    val fileActionProblemList = problemList.mapIndexed { index, fileOperationProblem ->
        when (fileOperationProblem) {
            is InsufficientStorageSpace -> UIFileActionProblem(index.toUInt(), null, null, FileTransferProblem.NOT_ENOUGH_SPACE, description = MementoStrings.actionProblemsString.notEnoughSpace(fileOperationProblem.requiredSize, fileOperationProblem.targetFreeSpaceSize))
            is NameHasForbiddenCharacters -> UIFileActionProblem(index.toUInt(), fileOperationProblem.fileItem, null, FileTransferProblem.FILE_HAS_FORBIDDEN_CHARACTERS, description = MementoStrings.actionProblemsString.nameHasForbiddenCharacters(fileOperationProblem.forbiddenCharacters))
            is NameHasForbiddenEndingCharacters -> UIFileActionProblem(index.toUInt(), fileOperationProblem.fileItem, null, FileTransferProblem.FILE_HAS_FORBIDDEN_ENDING_CHARACTER, description = MementoStrings.actionProblemsString.nameHasForbiddenEndingCharacters(fileOperationProblem.forbiddenEndingCharacters))
            is NameIsForbidden -> UIFileActionProblem(index.toUInt(), fileOperationProblem.fileItem, null, FileTransferProblem.FILE_HAS_FORBIDDEN_NAME, description = MementoStrings.actionProblemsString.nameIsForbidden(fileOperationProblem.forbiddenNames))
            is DuplicateNamesNotAllowed -> UIFileActionProblem(index.toUInt(), fileOperationProblem.fileItem, null, FileTransferProblem.SOURCE_ITEM_WITH_SAME_NAME, description = MementoStrings.actionProblemsString.sourceItemsWithSameName)
            is SameNameDifferentCapitalisationNotAllowed -> {
                // A capitalisation clash during a TRANSFER is typed as a source problem. For any
                // other operation it becomes FILE_AND_FOLDER_WITH_SAME_NAME, which falls into the
                // target group below.
                if (fileOperationProblem.operationType == FileOperationType.TRANSFER) {
                    // Only the clashing item is attached; the second item slot stays null.
                    UIFileActionProblem(index.toUInt(), fileOperationProblem.fileItem, null, FileTransferProblem.SAME_NAME_DIFFERENT_CAPITALISATION, description = MementoStrings.actionProblemsString.sameNameDifferentCapitalisation)
                } else {
                    UIFileActionProblem(index.toUInt(), fileOperationProblem.fileItem, null, FileTransferProblem.FILE_AND_FOLDER_WITH_SAME_NAME, description = MementoStrings.actionProblemsString.itemWithSameNameDifferentCapitalisationExists)
                }
            }
            is FileAndFolderWithSameName -> {
                // For a TRANSFER both clashing items are attached. Otherwise only the source is
                // kept and the message says a folder with that name exists.
                if (fileOperationProblem.operationType == FileOperationType.TRANSFER) {
                    UIFileActionProblem(index.toUInt(), fileOperationProblem.source, fileOperationProblem.target, FileTransferProblem.FILE_AND_FOLDER_WITH_SAME_NAME, description = MementoStrings.actionProblemsString.fileAndFolderWithSameName)
                } else {
                    UIFileActionProblem(index.toUInt(), fileOperationProblem.source, null, FileTransferProblem.FILE_AND_FOLDER_WITH_SAME_NAME, description = MementoStrings.actionProblemsString.folderWithSameNameExists)
                }
            }
            is FilesWithSameName -> {
                // The TRANSFER versus other-operation split follows the same pattern as the
                // file-and-folder case above.
                if (fileOperationProblem.operationType == FileOperationType.TRANSFER) {
                    UIFileActionProblem(index.toUInt(), fileOperationProblem.source, fileOperationProblem.target, FileTransferProblem.TWO_FILES_WITH_SAME_NAME, description = MementoStrings.actionProblemsString.twoFilesWithSameName)
                } else {
                    UIFileActionProblem(index.toUInt(), fileOperationProblem.source, null, FileTransferProblem.TWO_FILES_WITH_SAME_NAME, description = MementoStrings.actionProblemsString.folderWithSameNameExists)
                }
            }
            is FoldersWithSameName -> UIFileActionProblem(index.toUInt(), fileOperationProblem.source, fileOperationProblem.target, FileTransferProblem.TWO_FOLDERS_WITH_SAME_NAME, description = MementoStrings.actionProblemsString.twoFoldersWithSameName)
            is MultipleItemsInTargetFolderWithSameName -> UIFileActionProblem(index.toUInt(), fileOperationProblem.source, fileOperationProblem.target, FileTransferProblem.MULTIPLE_ITEMS_IN_TARGET_FOLDER_WITH_SAME_NAME, description = MementoStrings.actionProblemsString.multipleItemsWithSameName)
            is EmptyFileUnallowed -> UIFileActionProblem(index.toUInt(), fileOperationProblem.source, null, FileTransferProblem.EMPTY_FILE_UNALLOWED, description = MementoStrings.actionProblemsString.emptyFileUnallowed)
        }
    }
    // Problems caused by the source items themselves; all others concern the target folder.
    val sourceProblemSet = setOf(FileTransferProblem.FILE_HAS_FORBIDDEN_NAME,
        FileTransferProblem.FILE_HAS_FORBIDDEN_CHARACTERS,
        FileTransferProblem.FILE_HAS_FORBIDDEN_ENDING_CHARACTER,
        FileTransferProblem.SOURCE_ITEM_WITH_SAME_NAME,
        FileTransferProblem.NOT_ENOUGH_SPACE,
        FileTransferProblem.EMPTY_FILE_UNALLOWED,
        FileTransferProblem.SAME_NAME_DIFFERENT_CAPITALISATION)
    // partition keeps the original order in both lists. For example, [NOT_ENOUGH_SPACE at 0,
    // TWO_FILES_WITH_SAME_NAME at 1] gives source [0] and target [1].
    val (sourceProblems, targetProblems) = fileActionProblemList.partition { fileActionProblem ->
        sourceProblemSet.contains(fileActionProblem.problemType)
    }
    // Source problems take precedence. If any exist, the target problems are dropped and not
    // reported in this pass.
    if (sourceProblems.isEmpty()) {
        // The success path is reached only when the controller reported no problems at all.
        if (targetProblems.isNotEmpty()) {
            // The failure carries the action's own operation, source set and target, together with
            // only the target-side problems.
            val fileTransferProblemsAndSolutions = TransferProblemsAndSolutions(
                (action as RequestFileTransferValidation).transferOperation,
                action.sourceSet.toList(),
                action.target,
                targetProblems
            )
            // The event goes to the sub-machine's superMachine, not to the sub-machine itself.
            receiver.superMachine.process(
                FileTransferTransferValidationFailure(
                    operationId = operationId,
                    transferProblemsAndSolutions = fileTransferProblemsAndSolutions
                )
            )
        } else {
            // No problems were found, so the action's request is forwarded as a success with an
            // empty set and its two metered-network flags copied unchanged.
            receiver.superMachine.process(
                FileTransferValidationSuccess(
                    operationId,
                    action.transferOperation,
                    action.sourceSet,
                    action.target,
                    setOf(),
                    action.meteredAlwaysDenied,
                    action.meteredAlwaysPermitted
                )
            )
        }
    } else {
        // Only source-side problems are sent, and they keep their original ids. With problems at
        // 0, 1 and 2 where only 0 and 2 are source-side, the ids sent are 0u and 2u.
        receiver.superMachine.process(FileTransferSourceValidationFailure(operationId, sourceProblems))
    }
}
