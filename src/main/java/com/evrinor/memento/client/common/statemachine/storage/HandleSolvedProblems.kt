/*
 * Turns a list of transfer problems the user has already resolved into per-file modifications,
 * then reports the transfer as validated to the enclosing state machine. A RENAME solution picks a
 * new name against the current contents of the target's parent directory. REPLACE marks the source
 * file for overwrite. Any other solution throws, so nothing is reported.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.FileNameUtils
import com.evrinor.memento.common.components.file_validation.FileTransferSolution
import com.evrinor.memento.common.components.file_validation.UIFileActionProblem
import com.evrinor.memento.common.model.files.ModifyDuringTransfer

internal suspend fun UserFileStorageSubMachine.handleSolvedProblems(
    solvedProblemList: List<UIFileActionProblem>,
    fileItemTransfer: TransferProblemsAndSolutions
) {
    val modifyDuringTransfer = ArrayList<ModifyDuringTransfer>()
    for (problem in solvedProblemList) {
        when (problem.problemSolution) {
            FileTransferSolution.RENAME -> {
                val desiredTargetName = problem.targetFileItem!!.name
                val parent = problem.targetFileItem!!.parent!!
                val currentDirectoryState = parent.listFileItems()
                // The parent is listed at this moment, so the generated name is checked against
                // what the directory holds now; a problem lacking a target or parent fails earlier
                // on the !! operators.
                val generatedName = FileNameUtils.autoRenameFile(desiredTargetName, currentDirectoryState)
                modifyDuringTransfer.add(ModifyDuringTransfer(problem.sourceFileItem!!, generatedName))
            }
            FileTransferSolution.REPLACE -> modifyDuringTransfer.add(ModifyDuringTransfer(problem.sourceFileItem!!, null, overwrite = true))
            else -> {
                // Throwing here skips the process call below, so a single unsolved problem stops
                // the whole batch.
                throw RuntimeException("Problem without a solution.")
            }
        }

    }
    // Reached only after every problem has produced a modification; the operation id is left null.
    superMachine.process(
        FileTransferValidationSuccess(null, fileItemTransfer.operationType, fileItemTransfer.originalSource.toSet(),
            fileItemTransfer.target, modifyDuringTransfer.toSet())
    )
}
