/*
 * Defines a sealed exception hierarchy for account and file operations, so a when over
 * AccountCommunicatorExceptions can handle each subtype exhaustively.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.model.AuthorizationAndRefreshToken

sealed class AccountCommunicatorExceptions : Exception() {
    class FolderIsRootException : AccountCommunicatorExceptions()
    /**
     * Overrides Exception's message with the given text.
     */
    class FileItemDoesNotExistException(override val message: String = "") : AccountCommunicatorExceptions()
    class FileItemAlreadyExistsException(): AccountCommunicatorExceptions()
    class CannotOverwriteException(override val message: String = ""): AccountCommunicatorExceptions()
    class OperationCannotBePerformed() : AccountCommunicatorExceptions()

    /**
     * As a data class, two instances are equal when they carry equal tokens.
     */
    data class InvalidToken(val invalidToken: AuthorizationAndRefreshToken): AccountCommunicatorExceptions()
    data class RemoveAccountException(val storageId: String) : AccountCommunicatorExceptions()
    class UploadAlreadyRunning : AccountCommunicatorExceptions()
}
