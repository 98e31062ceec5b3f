/*
 * Copies a UserOpenedFolder action's folder with isLoading set; other actions fail the cast.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal fun copyOpenedFolderNode(action: FileStorageAction): PresentableFileItemNode {
    return (action as UserOpenedFolder).folder.copy(isLoading = true)
}
