/*
 * Builds one storage column from the shared storage state. It picks the node to show: the loaded
 * root in tree view, otherwise the list-view folder with the root as fallback. It announces the
 * storage as visible once per id, then stacks the header, a breadcrumb and sort row, and the
 * chosen view. Views and breadcrumbs report clicked nodes into clickedItem, which the header uses
 * as its selected item. Storage actions go out through the communicator.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.StorageProviderVisible
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRefreshedSingleStorage
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedFileSortType
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components.BreadCrumb
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components.SortByDropDown
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components.StorageInfo
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views.FileItemGridView
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views.FileItemListView
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views.FileItemTreeView
import com.evrinor.memento.client.compose.screens.getIconForController
import com.evrinor.memento.client.compose.ui.util.LoadingMementoAnimation
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import kotlinx.coroutines.launch

/**
 * One storage in the browser: its header (logo, name, view switch and storage actions), the path
 * of the folder shown in list and grid view, the sort menu, and the tree, list or grid of its
 * files. Being drawn makes the storage load its root (StorageProviderVisible).
 */
@Composable
fun StorageColumn(
    storageState: State<UserFileStorageState>,
    storageId: String,
    columnIndex: Int,
    columnWidth: Dp,
    isLargeScreen: Boolean,
) {
    // processAction is the sink for every action sent from this column: visibility, refresh and
    // sort.
    val processAction = communicator()
    val fileBrowserUiState = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // Until the storage has its own state entry, the column emits nothing.
    val individualStorageState = storageState.value.individualStorageStates[storageId] ?: return
    val viewType = individualStorageState.fileViewType
    val root = storageState.value.loadedFoldersMap[storageId]
    // Example: in list view with no entry in loadedFoldersMapForListView, the root is shown. If
    // the root is not loaded either, shown is null and the loading animation appears below.
    val shown = if (viewType == FileViewType.TREE) root else storageState.value.loadedFoldersMapForListView[storageId] ?: root
    // Remembered for this slot and not reset when shown changes, so the header keeps the last
    // clicked node until another click.
    val clickedItem = remember { mutableStateOf<PresentableFileItemNode?>(null) }
    // Passed to the breadcrumbs and to every view, so a click anywhere updates the header's
    // selected item.
    val reportClickedItem: (PresentableFileItemNode) -> Unit = { clickedItem.value = it }

    // Keyed on the id, so the action goes out once when the column first appears and again only if
    // its id changes.
    LaunchedEffect(storageId) {
        processAction(StorageProviderVisible(storageId))
    }
    Column(
        modifier = Modifier.fillMaxSize().pointerInput(columnIndex) {
            detectTapGestures(onPress = { offset ->
                if (fileBrowserUiState.value.storageFocusRequesterMap[columnIndex] != null) {
                    // Focus is handed over only after a view has registered a focus requester for
                    // this index. The handler receives the press scope and offset.
                    StorageColumnPressFocus(columnIndex, fileBrowserUiState)(this, offset)
                }
            })
        }
    ) {
        // selectedItem is evaluated when StorageInfo calls it. It gives the clicked node first,
        // then the shown node, then the root.
        StorageInfo(
            individualStorageState,
            getIconForController(individualStorageState.supportedStorageProvider),
            isLocalStorage = individualStorageState.supportedStorageProvider == SupportedStorageProviderType.LOCAL,
            selectedItem = { clickedItem.value ?: shown ?: root!! },
            triggerRefresh = { processAction(UserRefreshedSingleStorage(storageId)) }
        )
        // The 40 dp row gives the breadcrumbs all width left by the sort menu at its end.
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val breadCrumbScrollState = rememberScrollState()
            val coroutineScope = rememberCoroutineScope()
            // onDelta of a draggable state cannot suspend, so each drag delta launches its own
            // coroutine to scroll the breadcrumbs.
            Row(
                modifier = Modifier.weight(1f)
                    .horizontalScroll(breadCrumbScrollState)
                    .draggable(
                        orientation = Orientation.Horizontal,
                        state = rememberDraggableState { delta ->
                            coroutineScope.launch { BreadCrumbScrollBy(breadCrumbScrollState, delta)() }
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tree view shows no breadcrumbs.
                if (viewType != FileViewType.TREE && shown != null) {
                    // The path from the root down to the folder shown, the last one without a chevron.
                    val path = generateSequence(shown) { it.parent }.toList().reversed()
                    // Example: shown b, whose parent is a, whose parent is the root, gives root,
                    // a, b, and only b is marked last. Clicking a crumb reports that node as the
                    // clicked item.
                    path.forEachIndexed { index, node ->
                        BreadCrumb(node, isLast = index == path.lastIndex) { reportClickedItem(it) }
                    }
                }
            }
            // The sort action also carries the current view type and hidden-file flag, so those
            // settings travel with the new sort.
            SortByDropDown { sortBy ->
                processAction(UserSelectedFileSortType(storageId, viewType, individualStorageState.showHiddenFiles, sortBy))
            }
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The null check comes first, so every view below receives a loaded node.
            when {
                shown == null -> LoadingMementoAnimation(36.dp)
                viewType == FileViewType.TREE ->
                    FileItemTreeView(storageState, individualStorageState, shown, columnIndex, columnWidth, isLargeScreen, reportClickedItem)
                viewType == FileViewType.LIST ->
                    FileItemListView(storageState, individualStorageState, shown, columnIndex, columnWidth, isLargeScreen, reportClickedItem)
                else -> FileItemGridView(storageState, individualStorageState, shown, columnIndex, reportClickedItem)
            }
        }
    }
}
