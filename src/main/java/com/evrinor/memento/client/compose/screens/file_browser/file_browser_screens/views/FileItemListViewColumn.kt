/*
 * Renders one storage column of a file browser as a focusable, keyboard-driven vertical list, with
 * pointer selection, a context action menu, item dragging, a horizontal scrollbar and a fuzzy
 * search box. Callers construct the class with shared Compose state holders and callbacks, then
 * call it as a composable inside a BoxWithConstraints scope. Selection lives in
 * fileBrowserUiState.filesAndFoldersSelected, and lastSelectedIndex is the row anchor that
 * keyboard moves and shift range selection read through selectedRowIndex. Pointer handlers find
 * the hit row from the LazyColumn's visible item layout and ignore items that are being validated
 * or blocked. Folder navigation and metadata requests leave through processAction, while an item
 * drag reports its pointer position to fileItemPositionMatrix.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.util.DragEventType
import com.evrinor.common.client.compose.util.EventPosition
import com.evrinor.common.client.compose.util.ExternalFileHandler
import com.evrinor.common.client.compose.util.InteractionModifiers
import com.evrinor.common.client.compose.util.MementoVerticalScrollBar
import com.evrinor.common.client.compose.util.MutableDragInformation
import com.evrinor.common.client.compose.util.composeLogger
import com.evrinor.common.client.compose.util.fadingBottom
import com.evrinor.common.client.compose.util.interactionHandler
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.RemoveItemMetadata
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowItemMetadata
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedFolderForListView
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.FileActionMenu
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.fileItemPositionMatrix
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.mementoFuzzySearchKeyboardHandler
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.mementoKeyboardShortcuts
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components.EmptySpaceUnderFileList
import com.evrinor.memento.client.compose.screens.file_browser.search.fuzzy.FuzzySearchBox
import com.evrinor.memento.client.compose.screens.file_browser.util.filePreview
import com.evrinor.memento.client.compose.ui.util.LoadingMementoAnimation
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.ui.MementoColors
import com.evrinor.utils.collections.Quadruple
import kotlin.Pair
import kotlin.UInt
import kotlin.ULong
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.ranges.IntRange
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Every input arrives as a constructor parameter, and the MutableState parameters are shared with
 * the caller, so writes made here to selection, action menu visibility, drag state, scrollbar
 * width and offset, and the remembered click are seen by other composables. Two UI-state holders
 * of the same type are passed in: selection and focus writes go through fileBrowserUiState, and
 * fileBrowserUiStateMutable is only handed to filePreview. folderContent is the rows as currently
 * shown, so every row index used below indexes into it.
 */
internal class FileItemListViewColumn(
    private val fuzzySearchStringMutable: Ref.ObjectRef<MutableState<String>>,
    private val columnFocusRequester: FocusRequester,
    private val fileLazyColumnState: LazyListState,
    private val storageId: String,
    private val density: Density,
    private val isLastIndexVisible: MutableState<Boolean>,
    private val folderContent: List<PresentableFileItemNode>,
    private val coroutineScope: CoroutineScope,
    private val lastSelectedIndex: MutableState<Int?>,
    private val fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    private val processAction: (Action) -> Unit,
    private val fuzzySearchString: MutableState<String>,
    private val fileHandler: ExternalFileHandler,
    private val fileBrowserUiStateMutable: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    private val showActionMenu: MutableState<Boolean>,
    private val isLargeScreen: Boolean,
    private val storageState: State<UserFileStorageState>,
    private val lastScrollRequestId: ULong,
    private val parent: PresentableFileItemNode,
    private val scrollConsumedLambda: (ULong) -> Unit,
    private val horizontalScrollState: ScrollState,
    private val columnIndex: Int,
    private val indentedPresentableFileItemsQuickHash: Int?,
    private val blockedItemsHash: Int,
    private val rightClickOffset: MutableState<Offset>,
    private val clickComesFromEmptySpace: MutableState<Boolean>,
    private val rightClickHeightOffset: Ref.IntRef,
    private val fileItemsBeingValidated: List<Pair<UInt, MementoFileItem>>,
    private val fileItemsToBlock: List<Quadruple<UInt, MementoFolder, String, MementoFileItem>>,
    private val reportClickedItem: (PresentableFileItemNode) -> Unit,
    private val lastSingleClickInstant: MutableState<Instant>,
    private val lastClickOnMementoItem: MutableState<MementoFileItem?>,
    private val thisClickChangedItemState: MutableState<Boolean>,
    private val dragState: MutableState<FileBrowserLocalProviders.DragState>,
    private val currentPosition: MutableState<Offset>,
    private val fileItemListScrollReporter: (Float) -> Unit,
    private val columnWidth: Float,
    private val maxItemWidth: MutableState<Dp>,
    private val sortBy: SortBy,
    private val scrollBarWidth: MutableState<Float>,
    private val horizontalScrollbarOffset: MutableState<Float>
) {
    /**
     * The row of the selected item among the rows shown. The fuzzy filter narrows them, so the
     * index kept from a click may point at another row or past the end; null when the filter hides
     * the selected item.
     */
    private fun selectedRowIndex(): Int? {
        // The stored index is trusted only while its row still holds a selected item. Otherwise
        // the rows are scanned for the first selected item. Example: the selection is {b}, the
        // filtered rows are [a, b, c] and the stored index is 5, so getOrNull gives null, the scan
        // finds b at 1, and 1 is returned. When several items are selected, the first row holding
        // any of them wins.
        val index = lastSelectedIndex.value ?: return null
        // A null selection becomes an empty set, so nothing matches and the method returns null.
        val selected = fileBrowserUiState.value.filesAndFoldersSelected.orEmpty()
        if (folderContent.getOrNull(index)?.mementoFileItem in selected) return index
        return folderContent.indexOfFirst { it.mementoFileItem in selected }.takeIf { it != -1 }
    }

    // invoke is an operator, so callers compose the column as column(scope). The with(scope) block
    // supplies align, which places the vertical scrollbar below.
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) = with(boxWithConstraintsScope) {
        // The bottom fade is added only while isLastIndexVisible is set. This modifier is the base
        // that the keyboard and focus modifiers are chained onto.
        val modifier = Modifier
            .fillMaxSize()
            .then(
                if (isLastIndexVisible.value) {
                    Modifier.fadingBottom()
                } else {
                    Modifier
                }
            )

        // Moves a single selection one row up and collapses any multi-selection to that one item.
        // Example: the selection is on row 3, so row 2 is selected and becomes the anchor; if the
        // first visible row is 3, the list animates so that row 2 is at the top. On row 0,
        // upItemIndex is -1 and nothing changes.
        val up: () -> Unit = {
            composeLogger.debug("File item LIST view Up!")
            selectedRowIndex()?.let { lastIndexSelectedByUser ->
                val upItemIndex = lastIndexSelectedByUser - 1
                if (upItemIndex != -1) {
                    val mementoItem = folderContent[upItemIndex].mementoFileItem
                    fileBrowserUiState.value = fileBrowserUiState.value.copy(filesAndFoldersSelected = setOf(mementoItem))
                    lastSelectedIndex.value = upItemIndex
                    if (fileLazyColumnState.firstVisibleItemIndex > upItemIndex) {
                        coroutineScope.launch {
                            fileLazyColumnState.animateScrollToItem(upItemIndex)
                        }
                    }
                }
            }
        }
        // Moves the selection one row down. On the last row, downItemIndex equals the size and
        // nothing happens.
        val down: () -> Unit = {
            composeLogger.debug("File item LIST view Down!")
            selectedRowIndex()?.let { lastIndexSelectedByUser ->
                val downItemIndex = lastIndexSelectedByUser + 1
                if (downItemIndex != folderContent.size) {
                    val mementoItem = folderContent[downItemIndex].mementoFileItem
                    fileBrowserUiState.value = fileBrowserUiState.value.copy(filesAndFoldersSelected = setOf(mementoItem))
                    lastSelectedIndex.value = downItemIndex
                    val visibleItemsInfo = fileLazyColumnState.layoutInfo.visibleItemsInfo
                    val lastVisibleIndex = visibleItemsInfo.lastOrNull()?.index ?: 0
                    val itemSize = visibleItemsInfo.firstOrNull()?.size ?: 0
                    // Scrolls when the new row is at or past the last visible row, using the first
                    // visible row's height as the step. Example: rows 0 to 9 are visible, and
                    // moving from 8 to 9 gives 9 < 10, so the list scrolls by two rows. With no
                    // visible rows, itemSize is 0 and the scroll is 0 px.
                    if (lastVisibleIndex < downItemIndex + 1) {
                        coroutineScope.launch {
                            fileLazyColumnState.animateScrollBy((itemSize * 2).toFloat())
                        }
                    }
                }
            }
        }
        // Left and right do nothing in this view. They are still passed so the shortcut handler
        // gets a callback for every key.
        val left: () -> Unit = {}
        val right: () -> Unit = {}
        // With an active fuzzy filter, Enter on a file or folder only clears the filter and pins
        // the selection to that item. With no filter, a folder dispatches
        // UserSelectedFolderForListView with its node, and a file does nothing.
        val enter: () -> Unit = {
            composeLogger.debug("Enter!")
            selectedRowIndex()?.let { lastIndexSelectedByUser ->
                val presentableItemSelected = folderContent[lastIndexSelectedByUser]
                val mementoItem = presentableItemSelected.mementoFileItem
                when (mementoItem) {
                    is MementoFile -> {
                        // lastSelectedIndex keeps the row index from the filtered list. Once the
                        // filter is cleared, selectedRowIndex falls back to scanning for the item
                        // when that index now points at another row.
                        if (fuzzySearchString.value.length > 0) {
                            //unselect fuzzy search and focus to this file
                            fuzzySearchString.value = ""
                            fileBrowserUiState.value =
                                fileBrowserUiState.value.copy(filesAndFoldersSelected = setOf(mementoItem))
                        }
                    }
                    is MementoFolder -> {
                        if (fuzzySearchString.value.length > 0) {
                            //unselect fuzzy search and focus to this folder
                            fuzzySearchString.value = ""
                            fileBrowserUiState.value =
                                fileBrowserUiState.value.copy(filesAndFoldersSelected = setOf(mementoItem))
                        } else {
                            if (presentableItemSelected.isOpen) {
                                processAction(
                                    UserSelectedFolderForListView(
                                        presentableItemSelected,
                                    )
                                )
                            } else {
                                processAction(
                                    UserSelectedFolderForListView(
                                        presentableItemSelected,
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        // Space previews a selected file through filePreview. A selected folder is ignored.
        val space: () -> Unit = {
            composeLogger.debug("Space!")
            selectedRowIndex()?.let { lastIndexSelectedByUser ->
                val presentableItemSelected = folderContent[lastIndexSelectedByUser]
                val mementoItem = presentableItemSelected.mementoFileItem
                when (mementoItem) {
                    is MementoFile -> {
                        //FILE PREVIEW
                        filePreview(
                            mementoItem,
                            fileHandler,
                            processAction,
                            fileBrowserUiStateMutable
                        )
                    }
                    is MementoFolder -> {
                    }
                }
            }
        }
        // The lambda is remembered with no keys, so it keeps the fuzzySearchString holder from the
        // first composition. The other key lambdas are rebuilt each time and read the current
        // folderContent.
        val escape: () -> Unit = remember {
            {
                composeLogger.debug("Escape")
                //Clear fuzzy search
                if (fuzzySearchString.value.length > 0) {
                    fuzzySearchString.value = ""
                }
            }
        }

        // focusRequester comes before focusable so that columnFocusRequester.requestFocus()
        // targets this node. The fuzzy handler receives the holder stored in
        // fuzzySearchStringMutable.element, so keys that no shortcut handles can feed the search
        // string.
        val keyboardModifier = modifier
            .mementoKeyboardShortcuts(
                onMoveUp = up,
                onMoveDown = down,
                onMoveLeft = left,
                onMoveRight = right,
                onEnterPress = enter,
                onSpacePress = space,
                onEscapePress = escape
            )
            .mementoFuzzySearchKeyboardHandler(fuzzySearchStringMutable.element)
            .focusRequester(columnFocusRequester)
            .focusable()

        // Stacks the action menu, the list and the empty area under it from the top, inside the
        // focusable, key-handling modifier.
        Column(
            modifier = keyboardModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The menu is drawn here only on large screens. The handlers toggle showActionMenu and
            // set showBottomDrawer whatever the screen size.
            if (showActionMenu.value && isLargeScreen) {
                FileActionMenu(rightClickOffset.value, showActionMenu, clickComesFromEmptySpace.value)
            }

            // A scroll request is handled once. Its id must differ from lastScrollRequestId, and
            // it must target this column's storage controller. If the target is not among the
            // rows, nothing is consumed, so the request is checked again on each later
            // composition.
            storageState.value.scrollToRequest?.let { consumableScrollRequest ->
                if (consumableScrollRequest.requestId != lastScrollRequestId &&
                    consumableScrollRequest.storageId == parent.mementoFileItem.storageControllerId
                ) {
                    val targetItem = consumableScrollRequest.presentableFileItemNode
                    targetItem?.let { presentableItem ->
                        val selected = setOf(presentableItem.mementoFileItem)
                        val targetIndex =
                            folderContent.indexOfFirst { node -> node.mementoFileItem == presentableItem.mementoFileItem }
                        if (targetIndex != -1) {
                            coroutineScope.launch {
                                // Offset 0 puts the target row at the top of the viewport. The
                                // call is launched because scrollToItem suspends.
                                fileLazyColumnState.scrollToItem(targetIndex, 0)
                            }
                            fileBrowserUiState.value = fileBrowserUiState.value.copy(
                                filesAndFoldersSelected = selected
                            )
                            lastSelectedIndex.value = targetIndex
                            // Reporting the id lets the caller record it, so that the next
                            // composition's id check skips this request.
                            scrollConsumedLambda(consumableScrollRequest.requestId)
                        }
                    }
                }
            }

            // While the parent folder is loading, a centred loading animation replaces both the
            // list and the empty area.
            if (!parent.isLoading) {
                LazyColumn(
                    modifier = Modifier
                        .padding(
                            start = 0.dp,
                            top = 8.dp,
                            end = 0.dp,
                            bottom = 0.dp
                        )
                        .onGloballyPositioned { coordinates ->
                            val size = coordinates.size
                            // Stores the list's pixel height. The empty-area handlers below add it
                            // to their own local Y, so the menu is placed relative to the column
                            // top. Example: the list is 600 px high, a right click lands at y 40
                            // in the empty area, and density is 2, so the menu y is (40 + 600) / 2
                            // = 320.
                            rightClickHeightOffset.element = size.height

                            // Registers this column's focus requester under columnIndex after each
                            // layout pass. Map plus Pair replaces any earlier entry for the same
                            // index.
                            fileBrowserUiState.value = fileBrowserUiState.value.copy(
                                storageFocusRequesterMap = fileBrowserUiState.value.storageFocusRequesterMap + Pair(
                                    columnIndex,
                                    columnFocusRequester
                                )
                            )
                        }
                        .horizontalScroll(
                            state = horizontalScrollState,
                            enabled = horizontalScrollState.interactionSource.collectIsDraggedAsState().value
                        )
                        .interactionHandler(
                            "FileItemList-$columnIndex-$indentedPresentableFileItemsQuickHash-$blockedItemsHash",
                            click@{ clickPosition: EventPosition, interactionModifiers: InteractionModifiers ->
                                clickComesFromEmptySpace.value = false
                                // Every click first takes focus for this column and marks it as
                                // the focused storage view, so later key presses act on this list.
                                columnFocusRequester.requestFocus()
                                fileBrowserUiState.value = fileBrowserUiState.value.copy(
                                    focusedStorageViewIndex = columnIndex,
                                    storageFocusRequesterMap = fileBrowserUiState.value.storageFocusRequesterMap + Pair(
                                        columnIndex,
                                        columnFocusRequester
                                    )
                                )
                                val now = Clock.System.now()
                                val itemSet = fileBrowserUiState.value.filesAndFoldersSelected ?: emptySet()
                                val relativePosition = clickPosition.relativePositionToOffset()
                                // The hit test compares the list-relative Y with each visible
                                // row's span from offset to offset + size. singleOrNull returns
                                // null unless exactly one row matches, and the press is then
                                // logged and dropped.
                                val selectedListItem = fileLazyColumnState.layoutInfo.visibleItemsInfo.singleOrNull {
                                    relativePosition.y.toInt() in it.offset..(it.offset + it.size)
                                }
                                if (selectedListItem == null) {
                                    composeLogger.warn("Interaction handler selected item not found")
                                    return@click
                                }
                                // An index equal to the row count has no backing item, so the
                                // press is ignored.
                                if (selectedListItem.index == folderContent.size) {
                                    return@click
                                }
                                val mementoItem = folderContent[selectedListItem.index].mementoFileItem
                                // While a filter is active, a click only clears the filter and
                                // selects the row's item. No metadata request, menu or timing
                                // update happens.
                                if (fuzzySearchString.value.length > 0) {
                                    fuzzySearchString.value = ""
                                    lastSelectedIndex.value = selectedListItem.index
                                    fileBrowserUiState.value =
                                        fileBrowserUiState.value.copy(filesAndFoldersSelected = setOf(mementoItem))
                                    return@click
                                }
                                // While a metadata response is shown, a left click asks for the
                                // clicked item's metadata.
                                if (storageState.value.itemMetadataResponse != null && !interactionModifiers.rightClick) {
                                    processAction(UserRequestedShowItemMetadata(mementoItem))
                                }
                                // An item found in either the validated list or the blocked list
                                // makes its id non-null. The selection branch below is then
                                // skipped, although the click timing is still recorded.
                                val idFromValidated = fileItemsBeingValidated.firstOrNull { it.second == mementoItem }?.first
                                val idFromTransfered = fileItemsToBlock.firstOrNull { it.second == mementoItem }?.first
                                // The gap is measured before lastSingleClickInstant is
                                // overwritten. Example: file X is clicked at t = 0 and selected,
                                // then clicked again at t = 200 ms; the second click returns
                                // early, lastClickOnMementoItem stays X, and the double-click
                                // handler can preview it. A quick click on an unselected Y instead
                                // clears lastClickOnMementoItem, so a double click on Y does not
                                // preview.
                                val sinceLastClick = now - lastSingleClickInstant.value
                                lastClickOnMementoItem.value = mementoItem
                                lastSingleClickInstant.value = now
                                // A quick second click on an already selected item is left to the double click handler
                                if (sinceLastClick < 300.milliseconds) {
                                    if (itemSet.contains(mementoItem)) {
                                        return@click
                                    }
                                    lastClickOnMementoItem.value = null
                                }
                                if (idFromValidated == null && idFromTransfered == null) {
                                    // Right click turns the pixel position into
                                    // density-independent units, toggles the menu and opens the
                                    // bottom drawer. An existing selection is kept if it already
                                    // contains the item; otherwise the selection becomes that item
                                    // alone.
                                    if (interactionModifiers.rightClick) {
                                        rightClickOffset.value = Offset(
                                            clickPosition.relativePositionX / density.density,
                                            clickPosition.relativePositionY / density.density
                                        )
                                        showActionMenu.value = !showActionMenu.value
                                        val newSet = if (!itemSet.contains(mementoItem)) setOf(mementoItem) else itemSet
                                        fileBrowserUiState.value = fileBrowserUiState.value.copy(
                                            filesAndFoldersSelected = newSet,
                                            showBottomDrawer = true
                                        )
                                        return@click
                                    }
                                    if (interactionModifiers.shiftPressed) {
                                        // A range is built only when exactly one item is selected,
                                        // the clicked item is not that item, the anchor row can be
                                        // found and both items share a storage controller. Any
                                        // other shift click returns with nothing changed.
                                        val file = fileBrowserUiState.value.filesAndFoldersSelected?.singleOrNull()
                                        val containsItem = fileBrowserUiState.value.filesAndFoldersSelected?.contains(mementoItem)
                                        val anchorIndex = selectedRowIndex()
                                        if (file != null && containsItem == false && anchorIndex != null &&
                                            file.storageControllerId == mementoItem.storageControllerId
                                        ) {
                                            val newSet = mutableSetOf<MementoFileItem>()
                                            // Example: the anchor is row 2 and row 5 is clicked,
                                            // so rows 2 to 5 are scanned and only items whose
                                            // parent equals row 2's parent are kept. The bounds
                                            // are inclusive in both directions.
                                            val range = if (anchorIndex < selectedListItem.index) {
                                                IntRange(anchorIndex, selectedListItem.index)
                                            } else {
                                                IntRange(selectedListItem.index, anchorIndex)
                                            }
                                            // Range selection only picks items sharing the parent of the last selected item
                                            val lastClickedParent = folderContent[anchorIndex].mementoFileItem.parent
                                            for (i in range) {
                                                val item = folderContent[i].mementoFileItem
                                                if (item.parent == lastClickedParent) {
                                                    newSet.add(folderContent[i].mementoFileItem)
                                                }
                                            }
                                            // The anchor is cleared and the selection now holds
                                            // more than one item, so a further shift click cannot
                                            // build another range until a plain click sets a new
                                            // anchor.
                                            lastSelectedIndex.value = null
                                            fileBrowserUiState.value =
                                                fileBrowserUiState.value.copy(filesAndFoldersSelected = newSet)
                                        }
                                        return@click
                                    }
                                    // A plain click replaces the selection.
                                    // thisClickChangedItemState records whether it did: a drag
                                    // start needs the flag to be false, so pressing an unselected
                                    // item selects it without dragging it. Pressing an item that
                                    // is already selected keeps a multi-selection intact, so the
                                    // whole group can be dragged.
                                    if (!interactionModifiers.ctrlPressed && !fileBrowserUiState.value.isMultiSelect) {
                                        val newSet = if (!itemSet.contains(mementoItem)) {
                                            thisClickChangedItemState.value = true
                                            setOf(mementoItem)
                                        } else {
                                            thisClickChangedItemState.value = false
                                            itemSet
                                        }
                                        fileBrowserUiState.value = fileBrowserUiState.value.copy(
                                            focusedStorageViewIndex = columnIndex,
                                            filesAndFoldersSelected = newSet
                                        )
                                    } else {
                                        // With Ctrl held or multi-select mode on, the click
                                        // toggles the item's membership in the current set.
                                        val newSet = if (!itemSet.contains(mementoItem)) itemSet + mementoItem else itemSet - mementoItem
                                        fileBrowserUiState.value =
                                            fileBrowserUiState.value.copy(filesAndFoldersSelected = newSet)
                                    }
                                    // Both the plain and the toggle branches set the anchor and
                                    // report the clicked node. The right-click and shift branches
                                    // return before reaching this.
                                    lastSelectedIndex.value = selectedListItem.index
                                    reportClickedItem(folderContent[selectedListItem.index])
                                }
                            },
                            { _: EventPosition, _: InteractionModifiers -> },
                            longPress@{ clickPosition: EventPosition, interactionModifiers: InteractionModifiers ->
                                clickComesFromEmptySpace.value = false
                                // A long press follows the right-click path: it finds the row,
                                // skips inert items, toggles the menu and opens the drawer. It
                                // does not clear the filter or touch the click timing.
                                val itemSet = fileBrowserUiState.value.filesAndFoldersSelected ?: emptySet()
                                val relativePosition = clickPosition.relativePositionToOffset()
                                val selectedListItem = fileLazyColumnState.layoutInfo.visibleItemsInfo.singleOrNull {
                                    relativePosition.y.toInt() in it.offset..(it.offset + it.size)
                                }
                                if (selectedListItem == null) {
                                    composeLogger.warn("Interaction handler selected item not found")
                                    return@longPress
                                }
                                if (selectedListItem.index == folderContent.size) {
                                    return@longPress
                                }
                                val mementoItem = folderContent[selectedListItem.index].mementoFileItem
                                val idFromValidated = fileItemsBeingValidated.firstOrNull { it.second == mementoItem }?.first
                                val idFromTransfered = fileItemsToBlock.firstOrNull { it.second == mementoItem }?.first
                                if (idFromValidated == null && idFromTransfered == null) {
                                    rightClickOffset.value = Offset(
                                        clickPosition.relativePositionX / density.density,
                                        clickPosition.relativePositionY / density.density
                                    )
                                    showActionMenu.value = !showActionMenu.value
                                    val newSet = if (!itemSet.contains(mementoItem)) setOf(mementoItem) else itemSet
                                    fileBrowserUiState.value = fileBrowserUiState.value.copy(
                                        filesAndFoldersSelected = newSet,
                                        showBottomDrawer = true
                                    )
                                }
                            },
                            doubleClick@{ clickPosition: EventPosition, interactionModifiers: InteractionModifiers ->
                                clickComesFromEmptySpace.value = false
                                // Acts only when exactly one item is selected, which a preceding
                                // plain click normally ensures.
                                val itemSet = fileBrowserUiState.value.filesAndFoldersSelected ?: emptySet()
                                if (itemSet.size != 1) {
                                    return@doubleClick
                                }
                                val relativePosition = clickPosition.relativePositionToOffset()
                                val selectedListItem = fileLazyColumnState.layoutInfo.visibleItemsInfo.singleOrNull {
                                    relativePosition.y.toInt() in it.offset..(it.offset + it.size)
                                }
                                if (selectedListItem == null) {
                                    composeLogger.warn("Interaction handler selected item not found")
                                    return@doubleClick
                                }
                                if (parent.children?.let { children -> selectedListItem.index == children.size + 1 } == true) {
                                    return@doubleClick
                                }
                                // A folder dispatches navigation. A file is previewed only when
                                // the last single click recorded this same item, which the timing
                                // logic in the click handler controls.
                                val mementoItem = folderContent[selectedListItem.index].mementoFileItem
                                val idFromValidated = fileItemsBeingValidated.firstOrNull { it.second == mementoItem }?.first
                                val idFromTransferred = fileItemsToBlock.firstOrNull { it.second == mementoItem }?.first
                                if (idFromValidated == null && idFromTransferred == null) {
                                    when (mementoItem) {
                                        is MementoFolder -> {
                                            processAction(UserSelectedFolderForListView(folderContent[selectedListItem.index]))
                                        }
                                        is MementoFile -> {
                                            if (lastClickOnMementoItem.value == mementoItem) {
                                                filePreview(mementoItem, fileHandler, processAction, fileBrowserUiStateMutable)
                                            }
                                        }
                                    }
                                }
                            },
                            drag@{ dragInformation: MutableDragInformation, interactionModifiers: InteractionModifiers, dragAmount: Offset, consumeEvent: () -> Unit ->
                                clickComesFromEmptySpace.value = false
                                // START hit-tests at the drag origin. An item drag begins only on
                                // large screens, only on an item that is already selected, and
                                // only when the press did not just change the selection.
                                // currentPosition uses window coordinates, unlike the
                                // list-relative hit test.
                                when (dragInformation.eventType) {
                                    DragEventType.START -> {
                                        composeLogger.debug("Drag start")
                                        val dragStartPoint = dragInformation.mutablePositionInWindow.relativePositionToOffset()
                                        val selectedListItem = fileLazyColumnState.layoutInfo.visibleItemsInfo.singleOrNull {
                                            dragStartPoint.y.toInt() in it.offset..(it.offset + it.size)
                                        }
                                        if (selectedListItem == null) {
                                            composeLogger.warn("Interaction handler selected item not found")
                                            return@drag
                                        }
                                        if (selectedListItem.index == folderContent.size) {
                                            return@drag
                                        }
                                        val mementoItem = folderContent[selectedListItem.index].mementoFileItem
                                        val idFromValidated = fileItemsBeingValidated.firstOrNull { it.second == mementoItem }?.first
                                        val idFromTransfered = fileItemsToBlock.firstOrNull { it.second == mementoItem }?.first
                                        if (idFromValidated == null && idFromTransfered == null) {
                                            val itemSet = fileBrowserUiState.value.filesAndFoldersSelected ?: emptySet()
                                            if (isLargeScreen && itemSet.contains(mementoItem) && !thisClickChangedItemState.value) {
                                                dragState.value = FileBrowserLocalProviders.DragState(true)
                                                currentPosition.value =
                                                    dragInformation.mutablePositionInWindow.globalPositionToOffset()
                                            }
                                        }
                                    }
                                    // During an item drag the event is consumed, and the window
                                    // position is stored and reported to fileItemPositionMatrix.
                                    DragEventType.DRAGGING -> {
                                        if (dragState.value.isDragging) {
                                            consumeEvent()
                                            currentPosition.value =
                                                dragInformation.mutablePositionInWindow.globalPositionToOffset()
                                            fileItemPositionMatrix.reportDragPosition(currentPosition.value)
                                            // Scroll the list while dragging close to its top or bottom edge
                                            val relativePositionY = dragInformation.mutablePositionInWindow.relativePositionY
                                            // Every event within 20 px of the top launches a 20 px
                                            // scroll up. Example: viewportEndOffset is 800 and the
                                            // pointer is at y 790, which lies in 780 to 800, so
                                            // the list scrolls 20 px down. The scroll speed
                                            // therefore follows the rate of drag events.
                                            if (relativePositionY in 0f..20f) {
                                                coroutineScope.launch {
                                                    fileLazyColumnState.scrollBy(-20f)
                                                }
                                            }
                                            val end = fileLazyColumnState.layoutInfo.viewportEndOffset
                                            if (dragInformation.mutablePositionInWindow.relativePositionY in (end.toFloat() - 20)..end.toFloat()) {
                                                coroutineScope.launch {
                                                    fileLazyColumnState.scrollBy(20f)
                                                }
                                            }
                                        } else {
                                            // Without an item drag, the gesture scrolls the list
                                            // against the finger's movement. Example: dragAmount.y
                                            // is 30, so scrollBy(-30) runs, and the px actually
                                            // consumed (0 at the top) goes to
                                            // fileItemListScrollReporter.
                                            coroutineScope.launch {
                                                fileItemListScrollReporter(fileLazyColumnState.scrollBy(-dragAmount.y))
                                            }
                                        }
                                    }
                                    DragEventType.STOPPED -> {
                                        composeLogger.debug("Drag stopped")
                                        // STOPPED and CANCELLED both end an item drag; CANCELLED ends it
                                        // without a drop.
                                        dragState.value = dragState.value.copy(isDragging = false)
                                    }
                                    DragEventType.CANCELLED -> {
                                        composeLogger.debug("Unexpected drag cancel")
                                        // Only a cancel sets consumed. The STOPPED copy leaves
                                        // consumed as it was.
                                        dragState.value = dragState.value.copy(isDragging = false, consumed = true)
                                    }
                                    DragEventType.INACTIVE -> {
                                    }
                                }
                            },
                            !isLargeScreen
                        ),
                    state = fileLazyColumnState
                ) {
                    // The key joins the location, staleTime in epoch milliseconds and columnIndex.
                    // When an item's staleTime changes it gets a new key, so its row state is
                    // recreated rather than reused.
                    itemsIndexed(
                        folderContent,
                        key = { _, item ->
                            "${item.mementoFileItem.location}${item.staleTime.toEpochMilliseconds()}$columnIndex"
                        }
                    ) { index, item ->
                        FileItemListViewItem(
                            index,
                            item,
                            folderContent,
                            storageId,
                            columnWidth,
                            fileItemsToBlock,
                            fileItemsBeingValidated,
                            maxItemWidth,
                            columnIndex,
                            isLargeScreen,
                            horizontalScrollState,
                            sortBy,
                            fuzzySearchString
                        )
                    }
                }
                // The empty area below the list has its own handler. A left click clears the
                // selection, hides the drawer and removes any metadata panel. A right click
                // selects the parent folder itself and toggles the menu with
                // clickComesFromEmptySpace set.
                Column(
                    modifier = Modifier.interactionHandler(
                        handlerId = "FileItemList-$columnIndex",
                        onPress = emptySpaceClick@{ clickPosition: EventPosition, interactionModifiers: InteractionModifiers ->
                            columnFocusRequester.requestFocus()
                            // The menu offset adds the list height stored by onGloballyPositioned,
                            // because this handler's Y is measured from the top of the empty area.
                            if (interactionModifiers.rightClick) {
                                clickComesFromEmptySpace.value = true
                                rightClickOffset.value = Offset(
                                    clickPosition.relativePositionX / density.density,
                                    (clickPosition.relativePositionY + rightClickHeightOffset.element) / density.density
                                )
                                fileBrowserUiState.value = fileBrowserUiState.value.copy(
                                    focusedStorageViewIndex = columnIndex,
                                    filesAndFoldersSelected = setOf(parent.mementoFileItem),
                                    showBottomDrawer = true
                                )
                                showActionMenu.value = !showActionMenu.value
                                return@emptySpaceClick
                            }
                            if (storageState.value.itemMetadataResponse != null) {
                                processAction(RemoveItemMetadata)
                            }
                            fileBrowserUiState.value = fileBrowserUiState.value.copy(
                                focusedStorageViewIndex = columnIndex,
                                filesAndFoldersSelected = emptySet(),
                                showBottomDrawer = false
                            )
                        },
                        onLongClick = { clickPosition: EventPosition, interactionModifiers: InteractionModifiers ->
                            columnFocusRequester.requestFocus()
                            clickComesFromEmptySpace.value = true
                            rightClickOffset.value = Offset(
                                clickPosition.relativePositionX / density.density,
                                (clickPosition.relativePositionY + rightClickHeightOffset.element) / density.density
                            )
                            if (storageState.value.itemMetadataResponse != null) {
                                // A long press on the empty area combines both paths: it drops the
                                // metadata panel, then selects the parent folder and toggles the
                                // menu.
                                processAction(RemoveItemMetadata)
                            }
                            fileBrowserUiState.value = fileBrowserUiState.value.copy(
                                focusedStorageViewIndex = columnIndex,
                                filesAndFoldersSelected = setOf(parent.mementoFileItem),
                                showBottomDrawer = true
                            )
                            showActionMenu.value = !showActionMenu.value
                        }
                    )
                ) {
                    // EmptySpaceUnderFileList is composed with the column index and parent node.
                    // This wrapper's handler receives the presses on it.
                    EmptySpaceUnderFileList(columnIndex, parent)
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The loading animation is 36 dp and centred in the full area.
                    LoadingMementoAnimation(36.dp)
                }
            }
        }

        // The vertical scrollbar tracks the list state and is aligned to the end edge of the
        // BoxWithConstraints, so it sits over the list.
        MementoVerticalScrollBar(
            fileLazyColumnState,
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
        ) {}


        // The horizontal bar appears only when a width is recorded for this storage and that
        // width, converted to dp, is narrower than the widest item. Example: a 600 px width at
        // density 2 is 300 dp, and a widest item of 450 dp shows the bar.
        if (fileBrowserUiState.value.storageViewWidth[storageId] != null) {

            val lastKnownColumnWidth = fileBrowserUiState.value.storageViewWidth[storageId]!!
            val columnWidthDp = (lastKnownColumnWidth.dp / density.density)
            if (columnWidthDp < maxItemWidth.value) {

                val maxItemWidthPx = with(LocalDensity.current) {
                    maxItemWidth.value.toPx()
                }
                val storageColumnWidthPx = lastKnownColumnWidth
                // Example: the widest item is 900 px, the column is 600 px and the thumb is 160
                // px, so the content to scroll is 460 px and the ratio is about 0.767. A 60 px
                // thumb drag then scrolls the content about 46 px.
                val toBeScrolled = maxItemWidthPx - storageColumnWidthPx + scrollBarWidth.value
                val maxItemToColumnRatio =
                    toBeScrolled / storageColumnWidthPx
                Box(
                    modifier = Modifier
                        .height(40.dp)
                        .width(columnWidthDp),
                    contentAlignment = Alignment.BottomStart
                ) {
                    Column(
                        modifier = Modifier
                            .width(80.dp)
                            .fillMaxHeight()
                            .offset { IntOffset(horizontalScrollbarOffset.value.roundToInt(), 0) }
                            .draggable(
                                orientation = Orientation.Horizontal,
                                state = rememberDraggableState { delta ->
                                    val amountToScrollPx = delta * maxItemToColumnRatio
                                    // Each delta is scaled and animated on the content. The thumb
                                    // offset is tracked separately and clamped to 0 through the
                                    // column width minus the thumb width, so the thumb never
                                    // leaves the column.
                                    coroutineScope.launch {
                                        horizontalScrollState.animateScrollBy(amountToScrollPx)
                                    }
                                    horizontalScrollbarOffset.value =
                                        (horizontalScrollbarOffset.value + delta)
                                            .coerceIn(0f, storageColumnWidthPx - scrollBarWidth.value)
                                },
                            ),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // On each draw the Canvas writes its width, which is the 80 dp column in
                        // px, into scrollBarWidth, so the ratio and the clamp use the real thumb
                        // width. Before the first draw they use whatever value the holder started
                        // with. The 16 px bar sits at y 0 of the drawing area below the 32 dp top
                        // padding.
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp)
                                .padding(top = 32.dp),
                            onDraw = {
                                scrollBarWidth.value = size.width
                                drawRoundRect(
                                    color = MementoColors.Primary300.composeColor(),
                                    topLeft = Offset.Zero,
                                    size = Size(scrollBarWidth.value, 16f),
                                    cornerRadius = CornerRadius(4f, 4f)
                                )
                            }
                        )
                    }
                }

            }


        }


        // The fuzzy search box is anchored at the bottom end and takes half the width. It receives
        // the same holder from fuzzySearchStringMutable.element that the keyboard handler writes
        // into.
        Box(
            modifier = Modifier
                .fillMaxWidth(1f),
            contentAlignment = Alignment.BottomEnd
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.5f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                FuzzySearchBox(
                    fuzzySearchStringMutable.element
                )
            }
        }
    }
}
