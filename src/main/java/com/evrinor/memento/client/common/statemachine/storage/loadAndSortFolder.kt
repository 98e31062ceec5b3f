package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.Ordering
import com.evrinor.memento.common.components.SortBy

/**
 * Loads the children of the selected folder, sorts them using the storage's sort settings
 * and reports the opened folder to the super machine.
 */
suspend fun UserFileStorageSubMachine.loadAndSortFolder(
    action: FileStorageAction,
    substate: UserFileStorageState,
    id: String
): PresentableFileItemNode {
    action as UserSelectedFolderForListView
    // The loaded folder is reported collapsed, whatever its previous expanded state.
    val folderWithChildren = action.folder.loadChildren().copy(isOpen = false)
    // With no stored state for this id, the defaults are by name, descending, and hidden files
    // left out.
    val sortBy =
        substate.individualStorageStates[id]?.sortBy
            ?: SortBy.BY_NAME
    val orderBy = substate.individualStorageStates[id]?.ordering ?: Ordering.DESCENDING
    val showHidden2 = substate.individualStorageStates[id]?.showHiddenFiles ?: false
    // Hidden files are filtered before sorting, so the sort only sees the visible children.
    val sortedChildren =
        folderWithChildren.showHidden(showHidden2)
            .sortChildrenByFileAndSortType(sortBy, orderBy)
    // The super machine and the caller receive the same sorted node.
    superMachine.process(UserOpenedActionFolder(sortedChildren))
    return sortedChildren
}
