/*
 * Loads a folder's children, applies the hidden-files setting and sorts them using this storage's
 * own settings, with fallbacks when the storage has no individual state.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.Ordering
import com.evrinor.memento.common.components.SortBy

class SortedFolderChildren(
    private val substate: UserFileStorageState,
    private val storageId: String,
    private val folder: PresentableFileItemNode
) : suspend () -> PresentableFileItemNode {
    override suspend operator fun invoke(): PresentableFileItemNode {
        // With no state for storageId, this falls back to sorting by name, descending, with
        // showHidden false.
        val sortBy = substate.individualStorageStates.get(storageId)?.sortBy ?: SortBy.BY_NAME
        val ordering = substate.individualStorageStates.get(storageId)?.ordering ?: Ordering.DESCENDING
        val showHidden = substate.individualStorageStates.get(storageId)?.showHiddenFiles ?: false
        return folder.loadChildren().showHidden(showHidden).sortChildrenByFileAndSortType(sortBy, ordering)
    }
}
