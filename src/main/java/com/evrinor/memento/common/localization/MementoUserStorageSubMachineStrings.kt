/*
 * Holds the texts shown while remote storage accounts and file operations run: fixed labels,
 * status words, and builders that splice names, counts and byte totals into messages. Open members
 * can be replaced by locale subclasses, while the non-open ones read the same in every locale.
 * startingOperation builds its sentence from the two verb properties, so overriding those verbs
 * changes it too.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class MementoUserStorageSubMachineStrings : LocalizationDefinitions {

    /**
     * Not open, so no locale subclass can change this label.
     */
    val operationsLabel: String = "Remote storage"

    open val syncingRemoteStorageCredentials: String = "Synchronizing remote storage state"

    open val success: String = "Success"

    open val unknownStorageName: String = "Unknown storage name"

    open val failure: String = "Failure"

    open val copyOperationVerb: String = "copy"
    open val moveOperationVerb: String = "move"

    open val missingScope: String =
        "Missing permissions, please make sure drive permission is present when approving!"

    open val showingSearchPath: String = "Navigating to selected file item."
    open val searchFailed: String = "Search failed"

    open val creatingFolders: String = "Creating folders"

    fun addingRemoteStorageAccount(accountType: String): String {
        return "Adding $accountType account"
    }

    fun creatingFolder(folderName: String): String {
        return "Creating $folderName folder"
    }

    /**
     * The message is the reason text alone; folderName does not appear in it.
     */
    fun creatingFolderFailure(folderName: String, reason: String?): String {
        return reason ?: ""
    }

    fun creatingFolderSuccess(folderName: String): String {
        return "Creating folder $folderName succeeded."
    }

    fun removingRemoteStorageAccount(accountName: String): String {
        return "Removing $accountName account"
    }

    fun renamingRemoteStorageAccount(accountName: String): String {
        return "Renaming account $accountName succeeded"
    }

    fun removingRemoteStorageAccountBecauseOfError(accountType: String): String {
        return "Removing $accountType account"
    }

    /**
     * Only the file counts appear, and the byte arguments are accepted but not shown; for example,
     * 3u and 10u give "3/10 files".
     */
    open fun copyFolderOperationDescription(filesCopied: UInt, totalFiles: UInt, bytesCopied: ULong, totalBytes: ULong): String {
        return "$filesCopied/$totalFiles files"
    }

    /**
     * Uses the same counts as the copy variant but without the word files, for example "3/10".
     */
    open fun moveFolderOperationDescription(filesCopied: UInt, totalFiles: UInt, bytesCopied: ULong, totalBytes: ULong): String {
        return "$filesCopied/$totalFiles"
    }

    open fun copyFileOperationDescription(bytesCopied: ULong, totalBytes: ULong): String {
        return "Copied bytes $bytesCopied out of $totalBytes"
    }

    /**
     * Shares the wording of the copy variant, so both messages say Copied.
     */
    open fun moveFileOperationDescription(bytesCopied: ULong, totalBytes: ULong): String {
        return "Copied bytes $bytesCopied out of $totalBytes"
    }

    open fun deletingFile(fileName: String): String {
        return "Deleting $fileName"
    }

    open fun renamingFileItem(oldName: String, newName: String): String {
        return "$oldName to $newName"
    }

    open fun operationFailed(reason: String): String {
        return "Operation failed, reported reason: $reason"
    }

    open fun renameFailed(itemName: String): String {
        return "Item: $itemName already exists."
    }

    /**
     * Reads the open verb properties at call time; for example, true gives "Starting copy
     * operation. Please wait."
     */
    open fun startingOperation(isCopy: Boolean): String {
        return "Starting ${if (isCopy) copyOperationVerb else moveOperationVerb} operation. Please wait."
    }
}
