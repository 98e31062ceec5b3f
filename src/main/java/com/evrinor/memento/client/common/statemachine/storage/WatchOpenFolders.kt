/*
 * Per-node step for a tree walk: records each open node's file id in the shared set and, if a
 * local controller is present, watches that folder with the sub-machine's update action.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.model.files.MementoFolder

class WatchOpenFolders(
    private val openNodeSet: MutableSet<String>,
    private val localStorageController: StorageController?,
    private val subMachine: UserFileStorageSubMachine,
) : suspend (
        PresentableFileItemNode?,
        PresentableFileItemNode
) -> PresentableFileItemNode {
    override suspend operator fun invoke(
        acc: PresentableFileItemNode?,
        node: PresentableFileItemNode
    ): PresentableFileItemNode {
        if (node.isOpen) {
            openNodeSet.add(node.mementoFileItem.location.provideFileId())
            // Open nodes must hold a MementoFolder, or this cast throws ClassCastException.
            val folder = node.mementoFileItem as MementoFolder

            localStorageController?.watchFolderForChanges(
                folder,
                subMachine.folderUpdatedAction(folder, localStorageController)
            )
        }
        // The node is returned unchanged.
        return node
    }
}
