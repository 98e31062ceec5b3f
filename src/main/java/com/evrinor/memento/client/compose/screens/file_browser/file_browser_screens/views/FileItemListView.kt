/*
 * Gathers the per-column state the list view needs, hands it to FileItemListViewColumn and draws
 * that column inside BoxWithConstraints. Folder content is filtered again on each recomposition by
 * sort order and hidden-file setting. When the shared fuzzy options ask to filter directly, the
 * column's search string filters it too. Remembered states keep the selection anchor, click
 * timing, menu and scrollbar data across recompositions; the column object itself is rebuilt each
 * time.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.ExternalFileHandlerLocal
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.PlatformExternalFileHandler
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.LastScrollRequestIdSetter
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.filterFolderContent
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.model.files.MementoFileItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

/**
 * The list view of one storage column: the content of the folder the list shows (parent), drawn
 * by FileItemListViewColumn with the column's own scroll, selection and menu state.
 */
@Composable
fun FileItemListView(
    storageState: State<UserFileStorageState>,
    individualStorageState: IndividualStorageState,
    parent: PresentableFileItemNode,
    columnIndex: Int,
    columnWidth: Dp,
    isLargeScreen: Boolean,
    reportClickedItem: (PresentableFileItemNode) -> Unit,
) {
    val fileBrowserUiState = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // The search text starts empty. The same state is passed both directly and wrapped in an
    // ObjectRef for the keyboard handler and the search box.
    val fuzzySearchString = remember { mutableStateOf("") }
    val fileLazyColumnState = rememberLazyListState()
    val horizontalScrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val isLastIndexVisible = remember { mutableStateOf(false) }
    // Starts at 0. The column acts only on a scroll request whose id differs from this value, and
    // LastScrollRequestIdSetter stores the id once a request is consumed.
    val lastScrollRequestId = remember { mutableStateOf(0uL) }
    // Recomputed each pass, so the block lists and their hash follow the running operations.
    val blocks = blockedItems(storageState.value)
    val folderContent = filterFolderContent(
        parent,
        individualStorageState.sortBy,
        showHiddenItems = individualStorageState.showHiddenFiles,
        filterUsingFuzzySearch = fileBrowserUiState.value.fuzzySearchOptions.filterContentDirectly,
        requiredSequence = fuzzySearchString.value
    )
    // snapshotFlow emits whenever the layout info changes. Example: with 30 items and index 29
    // visible, the flag is true. With no items, null never equals -1, so it stays false.
    LaunchedEffect(fileLazyColumnState) {
        snapshotFlow { fileLazyColumnState.layoutInfo }.collect { info ->
            isLastIndexVisible.value = info.visibleItemsInfo.lastOrNull()?.index == info.totalItemsCount - 1
        }
    }
    // Built on every recomposition, so plain values such as folderContent, lastScrollRequestId and
    // sortBy hold this pass's values. The content and block hashes go into the list's interaction
    // handler id, which therefore changes when either changes. columnWidth is passed as its raw dp
    // number.
    val view = FileItemListViewColumn(
        fuzzySearchStringMutable = remember { Ref.ObjectRef<androidx.compose.runtime.MutableState<String>>().apply { element = fuzzySearchString } },
        columnFocusRequester = remember { FocusRequester() },
        fileLazyColumnState = fileLazyColumnState,
        storageId = individualStorageState.storageId,
        density = LocalDensity.current,
        isLastIndexVisible = isLastIndexVisible,
        folderContent = folderContent,
        coroutineScope = coroutineScope,
        lastSelectedIndex = remember { mutableStateOf(null) },
        fileBrowserUiState = fileBrowserUiState,
        processAction = communicator(),
        fuzzySearchString = fuzzySearchString,
        fileHandler = ExternalFileHandlerLocal.current.externalFileHandler ?: remember { PlatformExternalFileHandler() },
        fileBrowserUiStateMutable = fileBrowserUiState,
        showActionMenu = remember { mutableStateOf(false) },
        isLargeScreen = isLargeScreen,
        storageState = storageState,
        lastScrollRequestId = lastScrollRequestId.value,
        parent = parent,
        scrollConsumedLambda = remember { LastScrollRequestIdSetter(lastScrollRequestId) },
        horizontalScrollState = horizontalScrollState,
        columnIndex = columnIndex,
        indentedPresentableFileItemsQuickHash = folderContent.hashCode(),
        blockedItemsHash = blocks.toBlock.hashCode(),
        rightClickOffset = remember { mutableStateOf(Offset.Zero) },
        clickComesFromEmptySpace = remember { mutableStateOf(false) },
        rightClickHeightOffset = remember { Ref.IntRef() },
        fileItemsBeingValidated = blocks.beingValidated,
        fileItemsToBlock = blocks.toBlock,
        reportClickedItem = reportClickedItem,
        lastSingleClickInstant = remember { mutableStateOf(Instant.DISTANT_PAST) },
        lastClickOnMementoItem = remember { mutableStateOf<MementoFileItem?>(null) },
        thisClickChangedItemState = remember { mutableStateOf(false) },
        dragState = FileBrowserLocalProviders.fileBrowserDragStateExtractor(),
        currentPosition = remember { mutableStateOf(Offset.Zero) },
        fileItemListScrollReporter = { delta -> coroutineScope.launch { scrollHorizontallyBy(horizontalScrollState, delta) } },
        columnWidth = columnWidth.value,
        maxItemWidth = remember { mutableStateOf(0.dp) },
        sortBy = individualStorageState.sortBy,
        scrollBarWidth = remember { mutableStateOf(0f) },
        horizontalScrollbarOffset = remember { mutableStateOf(0f) },
    )
    // BoxWithConstraints provides the scope that the column's invoke operator uses to align the
    // scrollbar.
    BoxWithConstraints { view(this) }
}
