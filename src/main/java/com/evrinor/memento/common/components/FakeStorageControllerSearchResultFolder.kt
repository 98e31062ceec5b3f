/*
 * Wraps a matched folder as a suspend function; invoking it returns the bare folder held in the
 * subtree, not the subtree.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolderWithFullSubtree

internal class FakeStorageControllerSearchResultFolder(private val folderWithSubtree: MementoFolderWithFullSubtree) :
    suspend () -> MementoFileItem {
    override suspend fun invoke(): MementoFileItem {
        return folderWithSubtree.mementoFolder
    }
}
