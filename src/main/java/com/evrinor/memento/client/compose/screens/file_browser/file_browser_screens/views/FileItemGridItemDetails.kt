/*
 * Chooses the grid cell by the kind of the node's file item. Folders get the folder tile, and
 * files get the file composable in grid mode at a fixed 128 dp width. Both receive the column and
 * item indices, the id of the blocking transfer and the current fuzzy search text as characters to
 * highlight.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.compose.screens.file_browser.file_composable.MementoFileComposable
import com.evrinor.memento.client.compose.screens.file_browser.file_composable.MementoFolderGridViewComposable
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * One cell of the grid view: a folder tile or a file.
 */
@Composable
fun FileItemGridItemDetails(
    item: PresentableFileItemNode,
    columnIndex: Int,
    itemIndex: Int,
    blockedTransferId: UInt?,
    fuzzySearchString: MutableState<String?>,
) {
    // Used as a statement, so an item matching neither branch draws nothing.
    when (item.mementoFileItem) {
        is MementoFolder -> MementoFolderGridViewComposable(
            folder = item,
            fileColumnIndex = columnIndex,
            fileListIndex = itemIndex,
            blockedTransferId = blockedTransferId,
            highlightChars = fuzzySearchString.value
        )
        is MementoFile -> MementoFileComposable(
            file = item,
            viewType = FileViewType.GRID,
            desiredWidth = 128.dp,
            fileColumnIndex = columnIndex,
            fileListIndex = itemIndex,
            blockedTransferId = blockedTransferId,
            highlightChars = fuzzySearchString.value
        )
    }
}
