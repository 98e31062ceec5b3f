/*
 * Copies the action's folder flagged as loading; any action other than UserOpenedActionFolder
 * fails the cast.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal fun copyOpenedActionFolderNode(fileStorageAction: FileStorageAction): PresentableFileItemNode {
    return (fileStorageAction as UserOpenedActionFolder).folder.copy(isLoading = true)
}
