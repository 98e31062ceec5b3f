/*
 * Turns a failed folder creation into an event for the super-machine. File-name and uniqueness
 * rule violations both become RenameOrCreateFolderFailure, carrying the rule's exception list. Any
 * other exception becomes CreateFolderFailure, carrying its message. The action must be a
 * UserRequestedFolderCreation so that its name can be read.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.FileNameProblemException
import com.evrinor.memento.common.components.file_validation.NameNotUniqueException
import com.evrinor.memento.common.components.file_validation.RuleException

suspend fun UserFileStorageSubMachine.handleFolderCreationFailure(
    exception: Exception,
    operationId: OperationId,
    fileStorageAction: FileStorageAction,
) {
    when (exception) {
        is RuleException -> {
            // A RuleException of any other subtype matches neither branch, so no event is sent for
            // it.
            when (exception) {
                is FileNameProblemException -> {
                    // Each cast to UserRequestedFolderCreation throws ClassCastException if
                    // another action type is passed in.
                    superMachine.process(
                        RenameOrCreateFolderFailure(
                            operationId,
                            name = (fileStorageAction as UserRequestedFolderCreation).name,
                            problem = exception.exceptions,
                        ),
                    )
                }
                is NameNotUniqueException -> {
                    superMachine.process(
                        RenameOrCreateFolderFailure(
                            operationId,
                            name = (fileStorageAction as UserRequestedFolderCreation).name,
                            problem = exception.exceptions,
                        ),
                    )
                }
            }
        }
        else -> {
            // The reason is exception.message, which may be null.
            superMachine.process(
                CreateFolderFailure(
                    (fileStorageAction as UserRequestedFolderCreation).name,
                    operationId = operationId,
                    reason = exception.message,
                ),
            )
        }
    }
}
