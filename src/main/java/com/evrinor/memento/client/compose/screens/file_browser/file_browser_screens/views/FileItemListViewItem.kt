/*
 * Draws one row of the list view: it works out which pending operation, if any, holds the item,
 * keeps the shared maximum width in step with the widest item recorded for the storage, and
 * renders the item flat at that width.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileItemHorizontalWidth
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.utils.collections.Quadruple

/**
 * One row of the list view, dimmed while an operation holds its item. The row is as wide as the
 * widest item of the storage, at least the column.
 */
@Composable
fun FileItemListViewItem(
    index: Int,
    item: PresentableFileItemNode,
    folderContent: List<PresentableFileItemNode>,
    storageId: String,
    columnWidth: Float,
    fileItemsToBlock: List<Quadruple<UInt, MementoFolder, String, MementoFileItem>>,
    fileItemsBeingValidated: List<Pair<UInt, MementoFileItem>>,
    maxItemWidth: MutableState<Dp>,
    columnIndex: Int,
    isLargeScreen: Boolean,
    horizontalScrollState: ScrollState,
    sortBy: SortBy,
    fuzzySearchString: MutableState<String>,
) {
    // The id found here is handed to FileItemContent, which decides how a held item is drawn.
    val blockedId = BlockedItems(fileItemsToBlock, fileItemsBeingValidated).blockingId(item)
    // The state is written only when the recorded width differs, which avoids needless writes
    // during composition; if the storage has no recorded item, the previous width stays.
    FileItemHorizontalWidth.getItemWithMaxWidth(storageId)?.let { (_, width) ->
        if (width != maxItemWidth.value) maxItemWidth.value = width
    }
    // For example, a column of 300f with a widest item of 420.dp gives 420.dp, and a widest item
    // of 250.dp gives 300.dp.
    val desiredWidth = maxOf(columnWidth.dp, maxItemWidth.value)
    BoxWithConstraints {
        // The indent is 0 because the list view has no nesting, and the width goes in as its raw
        // dp number.
        FileItemContent(
            item, 0, desiredWidth.value, columnIndex, index, blockedId, isLargeScreen,
            columnWidth, horizontalScrollState, sortBy, fuzzySearchString
        )
    }
}
