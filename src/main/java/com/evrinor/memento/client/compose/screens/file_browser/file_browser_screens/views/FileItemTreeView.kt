/*
 * Flattens the open part of a storage's tree into indented rows on every composition, honouring
 * the hidden-files setting and the fuzzy-search string. Pointer and keyboard input go through
 * three local helpers: select, open and move. They write the selection into the shared
 * file-browser UI state and send folder changes through the communicator. lastSelectedIndex is the
 * cursor that the keyboard handlers share. menuAt and showActionMenu decide which row, or the
 * empty space below the rows, hosts the action menu. Scroll requests from the storage state are
 * consumed once per request id, and the column registers its focus requester in the UI state.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.evrinor.common.client.compose.ExternalFileHandlerLocal
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.PlatformExternalFileHandler
import com.evrinor.common.client.compose.util.interactionHandler
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.RemoveItemMetadata
import com.evrinor.memento.client.common.statemachine.storage.UserClosedFolder
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserOpenedFolder
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowItemMetadata
import com.evrinor.memento.client.compose.screens.file_browser.FileActionMenu
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.LastScrollRequestIdSetter
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components.EmptySpaceUnderFileList
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.mementoFuzzySearchKeyboardHandler
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.mementoKeyboardShortcuts
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.presentableTreeToIndentedList
import com.evrinor.memento.client.compose.screens.file_browser.search.fuzzy.FuzzySearchBox
import com.evrinor.memento.client.compose.screens.file_browser.util.filePreview
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.coroutines.launch

/**
 * The tree view of one storage column: the open part of the tree, one indented row a node. A
 * click selects (ctrl or multi-select adds), a double click or Enter opens or closes a folder and
 * previews a file, Space previews, a right click opens the action menu for the selection; typing
 * filters the rows.
 */
@Composable
fun FileItemTreeView(
    storageState: State<UserFileStorageState>,
    individualStorageState: IndividualStorageState,
    root: PresentableFileItemNode,
    columnIndex: Int,
    columnWidth: Dp,
    isLargeScreen: Boolean,
    reportClickedItem: (PresentableFileItemNode) -> Unit,
) {
    val processAction = communicator()
    // When no handler comes through the composition local, a platform handler is created once and
    // remembered.
    val fileHandler = ExternalFileHandlerLocal.current.externalFileHandler ?: remember { PlatformExternalFileHandler() }
    val fileBrowserUiState = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // The string is typed through mementoFuzzySearchKeyboardHandler, cleared by Escape and shown
    // in FuzzySearchBox. It filters the rows only when filterContentDirectly is set, and it is
    // always passed on to the row content.
    val fuzzySearchString = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val horizontalScrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // This holds an index into rows, not an item, so after the rows change it can point at another
    // item or past the end; the Enter and Space handlers therefore check its bounds.
    val lastSelectedIndex = remember { mutableStateOf<Int?>(null) }
    val showActionMenu = remember { mutableStateOf(false) }
    // The first value is the row hosting the menu, or -1 for the space under the list; the second
    // is the anchor offset in dp.
    val menuAt = remember { mutableStateOf(Pair(-1, Offset.Zero)) }
    val density = LocalDensity.current
    // Computed once per composition and queried for each row.
    val blocks = blockedItems(storageState.value)

    // Each row is an (indent, node) pair, destructured in that order by the LazyColumn below.
    val rows = presentableTreeToIndentedList(
        root,
        individualStorageState.sortBy,
        showHiddenItems = individualStorageState.showHiddenFiles,
        filterUsingFuzzySearch = fileBrowserUiState.value.fuzzySearchOptions.filterContentDirectly,
        requiredSequence = fuzzySearchString.value
    )

    fun select(index: Int, add: Boolean) {
        val item = rows[index].second.mementoFileItem
        val selected = fileBrowserUiState.value.filesAndFoldersSelected ?: emptySet()
        // For example, with {A, B} selected, adding B gives {A}, adding C gives {A, B, C}, and a
        // plain select of C gives {C}.
        val newSet = if (!add) setOf(item) else if (item in selected) selected - item else selected + item
        // The column is also marked as the focused storage view.
        fileBrowserUiState.value = fileBrowserUiState.value.copy(filesAndFoldersSelected = newSet, focusedStorageViewIndex = columnIndex)
        lastSelectedIndex.value = index
        reportClickedItem(rows[index].second)
    }
    fun open(index: Int) {
        val node = rows[index].second
        // A folder toggles between open and closed through the state machine; a file is previewed
        // instead.
        when (node.mementoFileItem) {
            is MementoFolder -> processAction(if (node.isOpen) UserClosedFolder(node) else UserOpenedFolder(node))
            is MementoFile -> filePreview(node.mementoFileItem, fileHandler, processAction, fileBrowserUiState)
        }
    }
    fun move(by: Int) {
        // This guard is needed because coerceIn(0, -1) would throw on an empty list.
        if (rows.isEmpty()) return
        // With nothing selected, both move(1) and move(-1) land on row 0. Moving down from row 5
        // of 6 rows stays on row 5.
        val index = ((lastSelectedIndex.value ?: -by) + by).coerceIn(0, rows.lastIndex)
        select(index, false)
        // The row is selected first, and the list is then scrolled to it asynchronously.
        coroutineScope.launch { scrollFileListToItem(listState, index) }
    }

    // A requested item (a search result shown in its storage) is scrolled to and selected, once.
    val lastScrollRequestId = remember { mutableStateOf(0uL) }
    val scrolledIndex = remember { mutableStateOf(-1) }
    // A request is taken only if its id is new and it targets this storage; a request without a
    // node is ignored.
    storageState.value.scrollToRequest?.takeIf { it.requestId != lastScrollRequestId.value && it.storageId == individualStorageState.storageId }?.let { request ->
        request.presentableFileItemNode?.let { node ->
            LaunchedEffect(request.requestId) {
                // Rows are matched by file item rather than by node instance. The result is -1
                // when the item is not among the visible rows, for example because it is hidden or
                // filtered out.
                val index = rows.indexOfFirst { it.second.mementoFileItem == node.mementoFileItem }
                // The setter wraps lastScrollRequestId, the value the check above compares new
                // request ids against.
                scrollToSelectedFileItem(LastScrollRequestIdSetter(lastScrollRequestId), request, index, node, listState, scrolledIndex)
                // Nothing is selected when the item was not found.
                if (index != -1) select(index, false)
            }
        }
    }
    // The column's focus requester is recorded so the screen can hand focus to it.
    LaunchedEffect(columnIndex, focusRequester) {
        // The effect is keyed on columnIndex, so a column that moves registers again under its new
        // index.
        fileBrowserUiState.value = fileBrowserUiState.value.copy(
            storageFocusRequesterMap = fileBrowserUiState.value.storageFocusRequesterMap + (columnIndex to focusRequester)
        )
    }

    // The key handlers sit on the focusable box, so they act only while this column has focus;
    // every press below requests focus first.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .mementoKeyboardShortcuts(
                onMoveUp = { move(-1) },
                onMoveDown = { move(1) },
                onEnterPress = { lastSelectedIndex.value?.let { if (it in rows.indices) open(it) } },
                onSpacePress = {
                    lastSelectedIndex.value?.let { index ->
                        (rows.getOrNull(index)?.second?.mementoFileItem as? MementoFile)?.let {
                            // Space previews files only, whereas Enter also toggles folders.
                            filePreview(it, fileHandler, processAction, fileBrowserUiState)
                        }
                    }
                },
                onEscapePress = { fuzzySearchString.value = "" }
            )
            .mementoFuzzySearchKeyboardHandler(fuzzySearchString)
            .focusRequester(focusRequester)
            .focusable()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(state = listState) {
                // The key combines the location, the stale time and the column index. A refreshed
                // node gets a new key, and the same item shown in two columns stays distinct.
                itemsIndexed(rows, key = { _, row -> "${row.second.mementoFileItem.location}${row.second.staleTime.toEpochMilliseconds()}$columnIndex" }) { index, (indent, node) ->
                    val blockedId = blocks.blockingId(node)
                    Box(
                        modifier = Modifier.interactionHandler(
                            "FileItemTree-$columnIndex-$index",
                            onPress = { position, modifiers ->
                                focusRequester.requestFocus()
                                if (blockedId != null) return@interactionHandler
                                val selected = fileBrowserUiState.value.filesAndFoldersSelected ?: emptySet()
                                if (modifiers.rightClick) {
                                    // A right click on an unselected row replaces the selection
                                    // with that row. On a row that is already selected, the
                                    // selection is kept, so the menu acts on all of it.
                                    if (node.mementoFileItem !in selected) select(index, false)
                                    // A small screen offers the actions in the bottom drawer.
                                    if (!isLargeScreen) {
                                        // The bottom drawer is shown instead of the menu.
                                        fileBrowserUiState.value = fileBrowserUiState.value.copy(showBottomDrawer = true)
                                        return@interactionHandler
                                    }
                                    // The x position is converted from pixels to dp, so 300px at
                                    // density 2 gives 150dp. y is 0 because the menu is anchored
                                    // inside the row's own box.
                                    menuAt.value = Pair(index, Offset(position.relativePositionX / density.density, 0f))
                                    showActionMenu.value = true
                                    return@interactionHandler
                                }
                                if (storageState.value.itemMetadataResponse != null) {
                                    // While a metadata response is shown, the panel is asked to
                                    // follow the clicked item.
                                    processAction(UserRequestedShowItemMetadata(node.mementoFileItem))
                                }
                                select(index, modifiers.ctrlPressed || fileBrowserUiState.value.isMultiSelect)
                            },
                            onDoubleClick = { _, _ -> if (blockedId == null) open(index) },
                        )
                    ) {
                        // Every row gets the larger of the column width and the storage's widest
                        // item, so all rows share one width for horizontal scrolling.
                        BoxWithConstraints { FileItemNodeContent(
                            node, indent, maxOf(columnWidth, maxItemWidthOf(individualStorageState.storageId)).value, columnIndex, index, blockedId,
                            isLargeScreen, columnWidth.value, horizontalScrollState, individualStorageState.sortBy, fuzzySearchString
                        ) }
                        // Only the row whose index matches menuAt hosts the menu.
                        if (showActionMenu.value && menuAt.value.first == index) {
                            // false marks a menu for the selected items, as opposed to the root
                            // menu below.
                            FileActionMenu(menuAt.value.second, showActionMenu, false)
                        }
                    }
                }
            }
            // A right click under the rows offers the actions on the storage's root folder; a left
            // click clears the selection.
            Box(
                modifier = Modifier.fillMaxWidth().interactionHandler(
                    "FileItemTree-$columnIndex",
                    onPress = { position, modifiers ->
                        focusRequester.requestFocus()
                        if (storageState.value.itemMetadataResponse != null) processAction(RemoveItemMetadata)
                        fileBrowserUiState.value = fileBrowserUiState.value.copy(
                            filesAndFoldersSelected = if (modifiers.rightClick) setOf(root.mementoFileItem) else emptySet()
                        )
                        if (modifiers.rightClick) {
                            // Both coordinates are converted here, because this box is not a
                            // single row; -1 marks the root menu.
                            menuAt.value = Pair(-1, Offset(position.relativePositionX / density.density, position.relativePositionY / density.density))
                            showActionMenu.value = true
                        }
                    }
                )
            ) {
                EmptySpaceUnderFileList(columnIndex, root)
                if (showActionMenu.value && menuAt.value.first == -1) {
                    // true selects the root-folder form of the menu.
                    FileActionMenu(menuAt.value.second, showActionMenu, true)
                }
            }
        }
        // Drawn after the Column within the same BoxWithConstraints, so the search box overlays
        // the list at the bottom end, across half the width.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.BottomEnd) {
            Column(modifier = Modifier.fillMaxWidth(0.5f), horizontalAlignment = Alignment.End) {
                FuzzySearchBox(fuzzySearchString)
            }
        }
    }
}
