/*
 * Draws one tree-view row for a file-browser node. The node's item picks either the file or the
 * folder composable, and each gets the indent level, width in dp, column and row index, blocked id
 * and current search text. On large screens a LastTouched cell follows, sized by columnWidth and
 * sharing the horizontal scroll state.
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
import com.evrinor.memento.client.compose.screens.file_browser.file_composable.MementoFolderTreeViewComposable
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

@Composable
fun BoxWithConstraintsScope.FileItemNodeContent(
    fileItem: PresentableFileItemNode,
    indentLevel: Int,
    desiredWidth: Float,
    columnIndex: Int,
    index: Int,
    finalBlockedId: UInt?,
    isLargeScreen: Boolean,
    columnWidth: Float,
    horizontalScrollState: ScrollState,
    sortBy: SortBy,
    fuzzySearchString: MutableState<String>,
) {
    // Dispatch is on the runtime type of mementoFileItem. fuzzySearchString is unwrapped to its
    // current value, so the row recomposes when the search text changes.
    when (fileItem.mementoFileItem) {

        is MementoFile -> MementoFileComposable(
            fileItem,
            FileViewType.TREE,
            indentLevel,
            desiredWidth.dp,
            columnIndex,
            index,
            finalBlockedId,
            fuzzySearchString.value
        )

        is MementoFolder -> MementoFolderTreeViewComposable(
            fileItem,
            indentLevel,
            desiredWidth.dp,
            columnIndex,
            index,
            finalBlockedId,
            fuzzySearchString.value
        )
    }
    // Small screens get only the name cell, with no last-touched column.
    if (isLargeScreen) {
        LastTouched(
            fileItem.mementoFileItem,
            columnWidth.dp,
            horizontalScrollState,
            finalBlockedId,
            sortBy
        )
    }

}
