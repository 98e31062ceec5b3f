/*
 * Hosts the file browser screen and turns the storage tree into the flat, indented lists its
 * layouts render. FileBrowserScreen keeps five remembered UI states, shares them through
 * composition locals, and picks the small or large layout from the measured box size. It also
 * closes open windows on back, overlays the syncing screen while changes await review, and hands
 * off to the welcome screen once no storage is left. The two tree functions walk open nodes depth
 * first, using a deque as a stack, and emit each node before its subtree together with its depth.
 * They can then keep only fuzzy-search matches plus their ancestors, while filterFolderContent
 * gives the flat child list of a single folder.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.smallOrLarge
import com.evrinor.common.client.compose.util.BackHandler
import com.evrinor.common.client.compose.util.composeLogger
import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.client.ui.RemoveFromStack
import com.evrinor.common.deployment.confidential
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.StorageSyncedChange
import com.evrinor.memento.client.common.statemachine.storage.SyncedChange
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.compose.FileBrowserScreenToken
import com.evrinor.memento.client.compose.MementoWelcomeScreenNavigationToken
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.ActionProblemState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.DragState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.FileBrowserUiState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.FileBrowserActionProblemStateProvider
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.FileBrowserDragStateProvider
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.FileBrowserScreenStateProvider
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.SearchFilterState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.SearchFilterStateProvider
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.SearchStateProvider
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.SearchUiState
import com.evrinor.memento.client.compose.screens.file_browser.util.containsSubsequence
import com.evrinor.memento.client.compose.screens.settings.settingsScreenStateMutable
import com.evrinor.memento.client.compose.screens.sync.MementoSyncingScreen
import com.evrinor.memento.common.components.Ordering
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

@Composable
fun FileBrowserScreen(
    applicationState: State<SuperState>,
    storageState: State<UserFileStorageState>
) {
    // These remembered states survive recomposition and reach the layouts only through the
    // composition locals provided below, so every child reads and writes the same instances.
    val uiState = remember { mutableStateOf(FileBrowserUiState()) }
    val dragState = remember { mutableStateOf(DragState()) }
    val actionProblemState = remember { mutableStateOf(ActionProblemState()) }
    val searchUiState = remember { mutableStateOf(SearchUiState()) }
    val searchFilterState = remember { mutableStateOf(SearchFilterState()) }
    val changeList = storageState.value.syncedChangesToReview
    val userActionRequired = changeList.any { (it as StorageSyncedChange).userActionRequired }
    val processAction = communicator()

    // Search dialog visibility is passed to the layouts as a parameter rather than through a
    // composition local, and the back handler below also clears it.
    val showSearchDialogMutableState: MutableState<Boolean> = remember {
        mutableStateOf(false)
    }

    // With no storage and nothing left to review, the browser is swapped for the welcome screen,
    // once. Undismissed changes keep it in place so the syncing screen can still show.
    if (storageState.value.availableStorageIds.isEmpty() && changeList.isEmptyOrAllDismissed()) {
        // Keyed on Unit, the effect runs once while this branch stays in composition. The remove
        // is sent before the add, so this screen's token leaves the stack before the welcome token
        // is pushed.
        LaunchedEffect(Unit) {
            processAction(RemoveFromStack(FileBrowserScreenToken))
            processAction(AddToStack(MementoWelcomeScreenNavigationToken))
        }
    }

    // The box measures the available space; its maxWidth and maxHeight are what the layouts
    // receive below.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {


        CompositionLocalProvider(FileBrowserScreenStateProvider provides uiState,
            FileBrowserDragStateProvider provides dragState,
            FileBrowserActionProblemStateProvider provides actionProblemState,
            SearchStateProvider provides searchUiState,
            SearchFilterStateProvider provides searchFilterState) {
            // The back handler is enabled only while one of these windows, the bottom drawer, a
            // dialog or the search dialog is open.
            val anyWindowVisible =  uiState.value.isAddStorageWindowVisible ||
                    uiState.value.isFileActionDialogVisible ||
                    uiState.value.isRenameStorageDialogVisible ||
                    uiState.value.isProblemListWindowVisible ||
                    uiState.value.showBottomDrawer ||
                    uiState.value.showDialog != null ||
                    showSearchDialogMutableState.value

            // A single back press closes every window at once, not just the topmost, and
            // re-enables the search field. Each copy reads the value written by the line before
            // it, so no earlier change is lost.
            BackHandler(anyWindowVisible) {
                uiState.value = uiState.value.copy(isAddStorageWindowVisible = false)
                uiState.value = uiState.value.copy(isFileActionDialogVisible = false)
                uiState.value = uiState.value.copy(isRenameStorageDialogVisible = false)
                uiState.value = uiState.value.copy(isProblemListWindowVisible = false)
                uiState.value = uiState.value.copy(showBottomDrawer = false)
                uiState.value = uiState.value.copy(showDialog = null)
                showSearchDialogMutableState.value = false
                searchUiState.value = searchUiState.value.copy(isSearchFieldEnabled = true)

            }
            // Both layouts receive the same storage state, constraints and search dialog flag;
            // smallOrLarge only decides which one is composed.
            smallOrLarge(small = {
                FileBrowserScreenSmall(storageState,applicationState, maxWidth, maxHeight, showSearchDialogMutableState)
            }, large = {
                FileBrowserScreenLarge(storageState,applicationState, maxWidth, maxHeight, showSearchDialogMutableState)
            })
            // This is composed after the browser so it draws on top while any change is
            // undismissed. The welcome hand-off above waits for this same condition to clear.
            if (changeList.any { !it.dismissed }) {
                MementoSyncingScreen(storageState, settingsScreenStateMutable = settingsScreenStateMutable)
            }
        }
    }
}


/**
 * Returns (depth, node) pairs in display order: each node is followed by its whole subtree, and
 * within a parent folders come before files. For example, folders b and a with files y and x,
 * sorted by name ascending, yield a, a's subtree, b, b's subtree, x, y.
 */
fun presentableTreeToIndentedList(
    treeRoot: PresentableFileItemNode,
    sortOrdering: SortBy,
    orderingImportance: Ordering = Ordering.ASCENDING,
    showHiddenItems: Boolean,
    filterUsingFuzzySearch: Boolean,
    requiredSequence: String
): List<Pair<Int, PresentableFileItemNode>> {
    val finalList = mutableListOf<Pair<Int, PresentableFileItemNode>>()
    // Entries are pushed onto the end and taken from the end, so the deque works as a stack.
    val levelFirstStack = ArrayDeque<Pair<Int, PresentableFileItemNode>>()
    levelFirstStack.addFirst(Pair(0, treeRoot))

    // The parameters are swapped, so this sorts Z to A. Because children are popped from the end,
    // a list sorted descending is emitted A to Z.
    val byNameDescending = Comparator<Pair<Int, PresentableFileItemNode>> { b, a -> String.CASE_INSENSITIVE_ORDER.compare(a.second.mementoFileItem.name, b.second.mementoFileItem.name) }
    val byNameAscending = Comparator<Pair<Int, PresentableFileItemNode>> { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.second.mementoFileItem.name, b.second.mementoFileItem.name) }
    val byLastModificationDate = Comparator<Pair<Int, PresentableFileItemNode>> { a, b ->
        compareValues(a.second.mementoFileItem.lastTouched, b.second.mementoFileItem.lastTouched)
    }
    // It is applied only to the non-folder side of the partition and casts each of those items to
    // MementoFile.
    val bySizeAscending = Comparator<Pair<Int, PresentableFileItemNode>> { a, b -> compareValues((a.second.mementoFileItem as MementoFile).size, (b.second.mementoFileItem as MementoFile).size) }

    val sortedFun: (elements: List<Pair<Int, PresentableFileItemNode>>, comparator: Comparator<Pair<Int, PresentableFileItemNode>>) -> List<Pair<Int, PresentableFileItemNode>> = { elements, comparator ->
        elements.sortedWith(comparator)

    }
    while (levelFirstStack.isNotEmpty()) {
        // Since children are pushed last, all of a folder's children are emitted before its next
        // sibling, which gives a pre-order walk.
        val lastItem = levelFirstStack.removeLast()
        // Closed nodes are still emitted; only their children are skipped. The root is always
        // emitted first, at depth 0.
        if (lastItem.second.isOpen) {
            val childrenToAddToQueue = lastItem.second.children?.map { Pair(lastItem.first + 1, it) } ?: emptyList()
            // partition puts folders in first and every other item in second; hidden items are
            // dropped first unless showHiddenItems is set.
            val hiddenFilteredChildrenToAddToQueue = if (showHiddenItems) {
                childrenToAddToQueue.partition {
                    it.second.mementoFileItem is MementoFolder
                }
            } else {
                childrenToAddToQueue.filter { !it.second.mementoFileItem.isHidden }.partition {
                    it.second.mementoFileItem is MementoFolder
                }
            }
            // orderingImportance is consulted only under BY_NAME.
            val orderedList = when (sortOrdering) {
                SortBy.BY_NAME -> {
                    when (orderingImportance) {
                        Ordering.ASCENDING -> {
                            // Ascending display needs a descending sort here: [b, a] is popped as
                            // a, then b.
                            Pair(sortedFun(hiddenFilteredChildrenToAddToQueue.first, byNameDescending), sortedFun(hiddenFilteredChildrenToAddToQueue.second, byNameDescending))
                        }

                        Ordering.DESCENDING -> {
                            Pair(sortedFun(hiddenFilteredChildrenToAddToQueue.first, byNameAscending), sortedFun(hiddenFilteredChildrenToAddToQueue.second, byNameAscending))
                        }
                    }
                }

                SortBy.BY_MODIFICATION_DATE -> {
                    // Sorted oldest first, so the newest item is popped and shown first. Folders
                    // with equal dates fall back to name and come out A to Z.
                    Pair(sortedFun(hiddenFilteredChildrenToAddToQueue.first, byLastModificationDate.then(byNameDescending)), sortedFun(hiddenFilteredChildrenToAddToQueue.second, byLastModificationDate))
                }

                SortBy.SIZE -> {
                    // Folders keep name order, while files sorted smallest first are popped
                    // largest first.
                    Pair(sortedFun(hiddenFilteredChildrenToAddToQueue.first, byNameDescending), sortedFun(hiddenFilteredChildrenToAddToQueue.second, bySizeAscending))
                }
            }
            // Files go in before folders, so folders sit at the end and are popped first, above
            // the files of the same parent.
            levelFirstStack.addAll(orderedList.second + orderedList.first)
        }
        finalList.add(lastItem)
    }
    return if (filterUsingFuzzySearch && requiredSequence.isNotEmpty()) {
        composeLogger.debug("Required sequence ${requiredSequence.confidential()}")
        // Each entry gets a keep flag beside its depth. The flag starts false and is set for
        // matches and for their ancestors.
        val finalArrayWithFilterDefaults = finalList.map { Pair(Pair(false, it.first), it.second) }.toTypedArray()
        finalArrayWithFilterDefaults.forEachIndexed { index, it ->
            if (containsSubsequence(requiredSequence.lowercase(), it.second.mementoFileItem.name.lowercase())) {
                finalArrayWithFilterDefaults[index] = Pair(Pair(true, it.first.second), it.second)
                if (it.first.second != 0) {
                    //Mark all elements up the tree
                    var currentIdent = it.first.second
                    // This walks backwards, marking the nearest earlier entry one level shallower,
                    // which in pre-order is the parent, until depth 0. For
                    // [(0,root),(1,docs),(2,a),(1,pics),(2,cat)] with cat matching, pics is marked
                    // at index 3 and root at index 0, while docs is skipped. Termination relies on
                    // a depth-0 entry at index 0.
                    var processIndex = index - 1
                    while (currentIdent != 0) {
                        val currentEntry = finalArrayWithFilterDefaults[processIndex]
                        if (currentEntry.first.second == currentIdent - 1) {
                            finalArrayWithFilterDefaults[processIndex] = Pair(Pair(true, currentEntry.first.second), currentEntry.second)
                            currentIdent -= 1
                        }
                        processIndex -= 1
                    }
                }
            }
        }
        // Unmarked entries are dropped, and the flag is stripped back to (depth, node).
        // Descendants of a matched folder are kept only if they match themselves.
        finalArrayWithFilterDefaults.filter { it.first.first }.map { Pair(it.first.second, it.second) }

    } else {
        finalList
    }
}


/**
 * Builds the same depth-first list but keeps only folders, presumably for choosing a target
 * folder. The root is always emitted, whatever its type.
 */
fun presentableTreeToIndentedActionList(
    treeRoot: PresentableFileItemNode,
    showHiddenItems: Boolean,
    filterUsingFuzzySearch: Boolean,
    requiredSequence: String
): List<Pair<Int, PresentableFileItemNode>> {
    val finalList = mutableListOf<Pair<Int, PresentableFileItemNode>>()
    val levelFirstStack = ArrayDeque<Pair<Int, PresentableFileItemNode>>()
    levelFirstStack.addFirst(Pair(0, treeRoot))

    val byNameDescending = Comparator<Pair<Int, PresentableFileItemNode>> { b, a -> String.CASE_INSENSITIVE_ORDER.compare(a.second.mementoFileItem.name, b.second.mementoFileItem.name) }

    while (levelFirstStack.isNotEmpty()) {
        val lastItem = levelFirstStack.removeLast()
        if (lastItem.second.isOpen) {
            val childrenToAddToQueue = lastItem.second.children?.map { Pair(lastItem.first + 1, it) } ?: emptyList()
            // Files are dropped at every level. Hidden folders are dropped too unless
            // showHiddenItems is set, and their subtrees go with them.
            val hiddenFilteredChildrenToAddToQueue = if (showHiddenItems) {
                childrenToAddToQueue.filter {
                    it.second.mementoFileItem is MementoFolder
                }
            } else {
                childrenToAddToQueue.filter {
                    it.second.mementoFileItem is MementoFolder && !it.second.mementoFileItem.isHidden
                }
            }
            // Sorted Z to A so that popping from the end emits siblings A to Z.
            val orderedList = hiddenFilteredChildrenToAddToQueue.sortedWith(byNameDescending)
            levelFirstStack.addAll(orderedList)
        }
        finalList.add(lastItem)
    }
    // This uses the same match-and-keep-ancestors filter as presentableTreeToIndentedList.
    return if (filterUsingFuzzySearch && requiredSequence.isNotEmpty()) {
        composeLogger.debug("Required sequence ${requiredSequence.confidential()}")
        val finalArrayWithFilterDefaults = finalList.map { Pair(Pair(false, it.first), it.second) }.toTypedArray()
        finalArrayWithFilterDefaults.forEachIndexed { index, it ->
            if (containsSubsequence(requiredSequence.lowercase(), it.second.mementoFileItem.name.lowercase())) {
                finalArrayWithFilterDefaults[index] = Pair(Pair(true, it.first.second), it.second)
                if (it.first.second != 0) {
                    //Mark all elements up the tree
                    var currentIdent = it.first.second
                    var processIndex = index - 1
                    while (currentIdent != 0) {
                        val currentEntry = finalArrayWithFilterDefaults[processIndex]
                        if (currentEntry.first.second == currentIdent - 1) {
                            finalArrayWithFilterDefaults[processIndex] = Pair(Pair(true, currentEntry.first.second), currentEntry.second)
                            currentIdent -= 1
                        }
                        processIndex -= 1
                    }
                }
            }
        }
        finalArrayWithFilterDefaults.filter { it.first.first }.map { Pair(it.first.second, it.second) }

    } else {
        finalList
    }
}


/**
 * Returns only root's direct children, in their stored order, after the hidden and fuzzy filters.
 */
fun filterFolderContent(
    root: PresentableFileItemNode,
    sortOrdering: SortBy,
    orderingImportance: Ordering = Ordering.ASCENDING,
    showHiddenItems: Boolean,
    filterUsingFuzzySearch: Boolean,
    requiredSequence: String
): List<PresentableFileItemNode> {
    // While the folder is loading, its children are not listed at all, whatever they currently
    // hold.
    if (root.isLoading) {
        return emptyList()

    }
    return root.children?.let {
        // A null child list yields an empty result through the elvis below.
        val visibleChildren = if (showHiddenItems) it else it.filter { child -> !child.mementoFileItem.isHidden }
        if (filterUsingFuzzySearch && requiredSequence.isNotEmpty()) {
            visibleChildren.filter { containsSubsequence(requiredSequence.lowercase(), it.mementoFileItem.name.lowercase()) }
        } else {
            visibleChildren
        }
    } ?: emptyList()
}

/**
 * This is true when there are no changes or every change is dismissed.
 */
fun List<SyncedChange>.isEmptyOrAllDismissed(): Boolean = this.isEmpty() || this.all { it.dismissed }

/**
 * The dialog takes a third of the width and half of the height, with floors of 416dp and 440dp.
 * For example, a 900dp by 1200dp box gives 416dp (300 raised) by 600dp.
 */
fun getActionDialogSizeModifier(maxWidth: Dp, maxHeight: Dp): Modifier  {
    val width = (maxWidth/3).coerceAtLeast(416.dp)
    val height = (maxHeight/2).coerceAtLeast(440.dp)
    return Modifier.width(width).height(height)
}
