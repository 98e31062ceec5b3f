/*
 * Applies the solutions stored on a transfer's own problem list and hands the resulting file
 * modifications to the enclosing state machine as a validated transfer. It mirrors the
 * solved-problems handler: RENAME generates a name against the target directory's current listing,
 * REPLACE flags the source for overwrite, and a missing solution throws.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.FileNameUtils
import com.evrinor.memento.common.components.file_validation.FileTransferSolution
import com.evrinor.memento.common.model.files.ModifyDuringTransfer

internal suspend fun UserFileStorageSubMachine.handleTransferWithSolution(transferWithSolution: TransferProblemsAndSolutions) {
    //Apply solutions and process normally

    val modifyDuringTransferList = ArrayList<ModifyDuringTransfer>()
    for (transferProblem in transferWithSolution.transferProblems) {
        when (transferProblem.problemSolution) {
            FileTransferSolution.RENAME -> {
                val desiredTargetName = transferProblem.targetFileItem!!.name
                val parent = transferProblem.targetFileItem!!.parent!!
                // Listing the parent directory now means the generated name reflects its current
                // contents rather than any earlier snapshot.
                val currentDirectoryState = parent.listFileItems()
                val generatedName = FileNameUtils.autoRenameFile(desiredTargetName, currentDirectoryState)
                // The source file keeps its identity; only its destination name changes to the
                // generated one.
                modifyDuringTransferList.add(ModifyDuringTransfer(transferProblem.sourceFileItem!!, generatedName))
            }
            FileTransferSolution.REPLACE -> {
                // A null name with overwrite set means the source keeps its name and replaces the
                // existing target.
                modifyDuringTransferList.add(ModifyDuringTransfer(transferProblem.sourceFileItem!!, null, overwrite = true))
            }
            null -> {
                // A problem with no chosen solution aborts before the state machine is told
                // anything, so no partial transfer is reported.
                throw RuntimeException("Unsolved problem $transferProblem")
            }
        }

    }

    // The original sources and target pass through unchanged; only the modification set carries
    // the applied solutions.
    superMachine.process(
        FileTransferValidationSuccess(
            operationId = null,
            transferOperation = transferWithSolution.operationType,
            sourceSet = transferWithSolution.originalSource.toSet(),
            target = transferWithSolution.target,
            modificationDuringTransfer = modifyDuringTransferList.toSet()
        )
    )
}
