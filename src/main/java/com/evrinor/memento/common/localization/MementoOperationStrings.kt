/*
 * Holds one English label per kind of operation, as open vals. MementoOperationStringsEnUs
 * inherits all of them, while the de_DE set overrides them.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * The names of the kinds of operation shown in the list of running operations.
 */
abstract class MementoOperationStrings : LocalizationDefinitions {
    open val addFolderOperationTypeDescription = "Creating folder"
    open val addStorageOperationTypeDescription = "Adding storage"
    open val copyOperationTypeDescription = "Copying"
    open val moveOperationTypeDescription = "Moving"
    open val deleteOperationTypeDescription = "Deleting"
    open val renameOperationTypeDescription = "Renaming"
    open val removeStorageOperationTypeDescription = "Removing storage"
    open val syncingOperationTypeDescription = "Synchronizing"
    /**
     * Label for the step that checks a transfer for problems before it runs.
     */
    open val transferProblemOperationTypeDescription = "Checking transfer"
    open val gettingStorageInfo = "Getting storage information"
}
