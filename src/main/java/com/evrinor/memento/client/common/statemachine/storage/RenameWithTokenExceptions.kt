/*
 * Renames the file item of a UserRequestedRename action and turns the outcome into events for the
 * super machine. handleTokenExceptions receives a failure callback, a success callback and the
 * rename operation itself.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.FileNameProblemException
import com.evrinor.memento.common.components.file_validation.NameNotUniqueException
import com.evrinor.memento.common.components.file_validation.RuleException

suspend fun UserFileStorageSubMachine.renameWithTokenExceptions(
    action: FileStorageAction,
    operationId: UInt,
    newName: String
) {
    handleTokenExceptions(
        action as UserRequestedRename,
        operationId,
        {
            // Only the two named RuleException subtypes emit a failure event; any other error
            // reaches this callback and nothing is sent.
            if(it is RuleException) {
                when(it) {
                    is FileNameProblemException -> {
                        superMachine.process(RenameOrCreateFolderFailure(operationId, newName, it.exceptions))
                    }
                    is NameNotUniqueException -> {
                        // This branch reports the action's newName, while the branch above reports
                        // the newName parameter.
                        superMachine.process(RenameOrCreateFolderFailure(operationId, (action as UserRequestedRename).newName, it.exceptions))
                    }
                }
            }
        },
        {
            // The result must be non-null here, otherwise !! throws.
            superMachine.process(RenameSuccess(it!!, operationId))
        },
        operation = {
            (action as UserRequestedRename).fileItem.rename(newName)
        }
    )
}
