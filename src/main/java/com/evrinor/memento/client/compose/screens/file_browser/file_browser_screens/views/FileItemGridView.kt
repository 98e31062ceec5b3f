/*
 * Shows one storage column as an adaptive grid of the parent folder's children, sorted and
 * filtered for hidden files but never fuzzy-filtered. Selection, focused column and this column's
 * focus requester are written into the shared fileBrowserUiState. Items held by a running transfer
 * or validation ignore presses and double clicks. A right click records the cell index and
 * position, so only that cell draws the action menu. EmptySpaceInGrid sits below the grid.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.ExternalFileHandlerLocal
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.PlatformExternalFileHandler
import com.evrinor.common.client.compose.util.interactionHandler
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedFolderForListView
import com.evrinor.memento.client.compose.screens.file_browser.FileActionMenu
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components.EmptySpaceInGrid
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.filterFolderContent
import com.evrinor.memento.client.compose.screens.file_browser.util.filePreview
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * The grid view of one storage column: tiles of the folder the list shows (parent). A click
 * selects (ctrl or multi-select adds), a double click opens a folder or previews a file, a right
 * click opens the action menu.
 */
@Composable
fun FileItemGridView(
    storageState: State<UserFileStorageState>,
    individualStorageState: IndividualStorageState,
    parent: PresentableFileItemNode,
    columnIndex: Int,
    reportClickedItem: (PresentableFileItemNode) -> Unit,
) {
    val processAction = communicator()
    // The handler comes from the composition local; without one, a platform handler is created
    // once and remembered.
    val fileHandler = ExternalFileHandlerLocal.current.externalFileHandler ?: remember { PlatformExternalFileHandler() }
    val fileBrowserUiState = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    val showActionMenu = remember { mutableStateOf(false) }
    // The pair holds the cell index and menu position; index -1 matches no cell before the first
    // right click.
    val menuAt = remember { mutableStateOf(Pair(-1, Offset.Zero)) }
    val density = LocalDensity.current
    // Rebuilt on every recomposition from the running operations, so blocking follows the current
    // operations map.
    val blocks = blockedItems(storageState.value)
    // Fuzzy filtering is off and the required sequence is empty, so every item allowed by the sort
    // and hidden-file rules is shown.
    val items = filterFolderContent(parent, individualStorageState.sortBy, showHiddenItems = individualStorageState.showHiddenFiles, filterUsingFuzzySearch = false, requiredSequence = "")
    val focusRequester = remember { FocusRequester() }
    // The column's focus requester is recorded so a press on the column can hand focus to it.
    LaunchedEffect(columnIndex, focusRequester) {
        // Adding a pair whose key already exists replaces that entry, so each index keeps one
        // requester.
        fileBrowserUiState.value = fileBrowserUiState.value.copy(
            storageFocusRequesterMap = fileBrowserUiState.value.storageFocusRequesterMap + (columnIndex to focusRequester)
        )
    }
    // Built from the same items list as the grid below, so index i refers to the same node in the
    // cell content and in its handler.
    val itemContent = FileItemGridItemContent(items, blocks.toBlock, blocks.beingValidated, columnIndex, remember { mutableStateOf(null) })

    Column(modifier = Modifier.fillMaxSize().focusRequester(focusRequester).focusable()) {
        // Adaptive cells fit as many columns of at least 136 dp as the width allows. For example,
        // 420 dp gives 3 columns of 140 dp.
        LazyVerticalGrid(columns = GridCells.Adaptive(136.dp), state = rememberLazyGridState()) {
            // The key lambda joins the item location with columnIndex, so keys are unique only
            // while locations are unique within the folder.
            items(
                items.size,
                key = ItemKeyFunction({ _, item -> "${(item as PresentableFileItemNode).mementoFileItem.location}$columnIndex" }, items),
                contentType = ItemContentTypeFunction(items)
            ) { index ->
                val node = items[index]
                // Press rules: a right click on a selected item keeps the set. A plain click, or a
                // right click on an unselected item, selects only that item. Ctrl or multi-select
                // toggles the item. For example, with a and b selected, ctrl-clicking b leaves a,
                // and ctrl-clicking c gives a, b and c. Every press that is not blocked also
                // focuses this column and reports the node.
                Box(
                    modifier = Modifier.interactionHandler(
                        "FileItemGrid-$columnIndex-$index",
                        onPress = { position, modifiers ->
                            if (blocks.blockingId(node) != null) return@interactionHandler
                            val selected = fileBrowserUiState.value.filesAndFoldersSelected ?: emptySet()
                            val add = modifiers.ctrlPressed || fileBrowserUiState.value.isMultiSelect
                            val item = node.mementoFileItem
                            val newSet = if (modifiers.rightClick && item in selected) selected
                            else if (!add || modifiers.rightClick) setOf(item) else if (item in selected) selected - item else selected + item
                            fileBrowserUiState.value = fileBrowserUiState.value.copy(filesAndFoldersSelected = newSet, focusedStorageViewIndex = columnIndex)
                            reportClickedItem(node)
                            if (modifiers.rightClick) {
                                // The x position is divided by density to get dp; y is 0, so the
                                // menu opens at the top of the cell.
                                menuAt.value = Pair(index, Offset(position.relativePositionX / density.density, 0f))
                                // The flag is shared by all cells; only the cell whose index
                                // matches menuAt draws the menu.
                                showActionMenu.value = true
                            }
                        },
                        onDoubleClick = { _, _ ->
                            if (blocks.blockingId(node) == null) when (val item = node.mementoFileItem) {
                                is MementoFolder -> processAction(UserSelectedFolderForListView(node))
                                is MementoFile -> filePreview(item, fileHandler, processAction, fileBrowserUiState)
                            }
                        }
                    )
                ) {
                    itemContent(this@items, index)
                    if (showActionMenu.value && menuAt.value.first == index) {
                        // The third argument is false here; the list view passes whether the click
                        // came from empty space.
                        FileActionMenu(menuAt.value.second, showActionMenu, false)
                    }
                }
            }
        }
        EmptySpaceInGrid(columnIndex, parent)
    }
}
