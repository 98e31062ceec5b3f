/*
 * Renders one row of the file browser's list view. It picks a file or folder composable from the
 * runtime type of the node's mementoFileItem, then, on large screens only, adds a LastTouched cell
 * after it. Float widths are turned into dp at each call. Both row composables read the fuzzy
 * search string's current value, so a change to that state recomposes the row with new highlights.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components.LastTouched
import com.evrinor.memento.client.compose.screens.file_browser.file_composable.MementoFileComposable
import com.evrinor.memento.client.compose.screens.file_browser.file_composable.MementoFolderListViewComposable
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

@Composable
fun BoxWithConstraintsScope.FileItemContent(
    indentedFileItem: PresentableFileItemNode,
    indentLevel: Int,
    desiredWidth: Float,
    columnIndex: Int,
    index: Int,
    finalBlockedId: UInt?,
    isLargeScreen: Boolean,
    columnWidth: Float,
    horizontalScrollState: ScrollState,
    sortBy: SortBy,
    fuzzySearchStringDelegate: MutableState<String>
) {
    // A file gets indentLevel and the LIST view type. A folder gets neither. If the item is
    // neither a MementoFile nor a MementoFolder, no main content is drawn, but the LastTouched
    // cell can still appear.
    when (indentedFileItem.mementoFileItem) {
        is MementoFile -> MementoFileComposable(
            indentLevel = indentLevel,
            file = indentedFileItem,
            viewType = FileViewType.LIST,
            desiredWidth = desiredWidth.dp,
            fileColumnIndex = columnIndex,
            fileListIndex = index,
            blockedTransferId = finalBlockedId,
            highlightChars = fuzzySearchStringDelegate.value
        )
        is MementoFolder -> {
            // Folder rows take columnIndex, rowIndex and the blocked transfer id under different
            // parameter names than file rows, but the values are the same ones.
            MementoFolderListViewComposable(
                mementoFolderPresentable = indentedFileItem,
                desiredWidth = desiredWidth.dp,
                columnIndex = columnIndex,
                rowIndex = index,
                finalBlockedId = finalBlockedId,
                fuzzySearchString = fuzzySearchStringDelegate.value
            )
        }
    }
    // The LastTouched cell is sized by columnWidth, not desiredWidth. It shares
    // horizontalScrollState so it scrolls sideways together with the other columns.
    if (isLargeScreen) {
        LastTouched(
            indentedFileItem.mementoFileItem,
            columnWidth.dp,
            horizontalScrollState,
            finalBlockedId,
            sortBy
        )
    }
}
