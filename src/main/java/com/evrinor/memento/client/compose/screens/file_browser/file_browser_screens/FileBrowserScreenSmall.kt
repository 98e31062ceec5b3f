/*
 * Lays out the narrow-screen browser: a top bar, a horizontal LazyRow holding one StorageColumn
 * per available storage id, and a modal bottom sheet listing the shared action items. The shared
 * fileBrowserUiState drives all of it. A change of focusedStorageViewIndex scrolls the row and
 * then requests focus, and showBottomDrawer opens or hides the sheet. FileBrowserOverlays is
 * emitted after the sheet layout, with the same sizes and search flag.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Text
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.compose.screens.file_browser.BottomDrawerAndActionMenuItem
import com.evrinor.memento.client.compose.screens.file_browser.actionItemList
import com.evrinor.memento.common.localization.MementoStrings

/**
 * The browser on a narrow screen: one storage a screen width, scrolled sideways to the focused
 * one; the actions on the selection come up in a bottom drawer.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FileBrowserScreenSmall(
    storageState: State<UserFileStorageState>,
    applicationState: State<SuperState>,
    maxWidth: Dp,
    maxHeight: Dp,
    showSearchDialogMutableState: MutableState<Boolean>,
) {
    // The shared UI state holds the selection, the focused column and the drawer flag; this screen
    // both reads it and writes to it.
    val fileBrowserUiState = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    val scrollState = rememberLazyListState()
    // The position of an id in this list becomes the columnIndex passed to its StorageColumn, so
    // focusedStorageViewIndex counts in this order.
    val storageIds = storageState.value.availableStorageIds
    val sheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)

    // Keyed on the focused index, so each change cancels a running scroll and focus request and
    // starts again. Scrolling finishes before focus is requested.
    LaunchedEffect(fileBrowserUiState.value.focusedStorageViewIndex) {
        // The last index is clamped so an empty list passes 0 rather than -1.
        FileBrowserContentSmallScrollToFocusedStorage(scrollState, storageIds.lastIndex.coerceAtLeast(0), fileBrowserUiState).scrollToFocused()
        FileBrowserContentSmallRequestFocus(fileBrowserUiState).requestFocusAfterDelay()
    }
    // The drawer follows the flag; closing it by a swipe clears the flag.
    LaunchedEffect(fileBrowserUiState.value.showBottomDrawer) {
        // show and hide suspend until the sheet animation ends; a new flag value cancels the
        // running one.
        if (fileBrowserUiState.value.showBottomDrawer) sheetState.show() else sheetState.hide()
    }
    LaunchedEffect(sheetState) {
        // sheetState is remembered, so this collection runs for the life of the screen and
        // receives each new currentValue of the sheet.
        snapshotFlow { sheetState.currentValue }.collect(BottomDrawerStateCollector(fileBrowserUiState))
    }
    ModalBottomSheetLayout(
        sheetState = sheetState,
        sheetContent = {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text(MementoStrings.mementoFileBrowserScreenStrings.bottomDrawerOptions, modifier = Modifier.padding(bottom = 8.dp))
                // Each entry is destructured into its drawable, name and action.
                actionItemList.forEach { (drawable, name, action) ->
                    BottomDrawerAndActionMenuItem(drawable, name) {
                        chooseFileAction(fileBrowserUiState, action)
                        // Clearing the flag makes the effect above hide the sheet.
                        fileBrowserUiState.value = fileBrowserUiState.value.copy(showBottomDrawer = false)
                    }
                }
            }
        }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            FileBrowserTopBar(fileBrowserUiState, showSearchDialogMutableState)
            Divider()
            LazyRow(state = scrollState, modifier = Modifier.fillMaxSize()) {
                // Keys are the storage ids, so a column keeps its remembered state when storages
                // are added or reordered. LazyRow rejects duplicate keys, so the ids must be
                // unique.
                itemsIndexed(storageIds, key = { _, id -> id }) { index, storageId ->
                    Box(modifier = Modifier.width(maxWidth).fillMaxHeight()) {
                        // Each column is exactly one viewport wide, so the row shows one storage
                        // at a time.
                        StorageColumn(storageState, storageId, index, maxWidth, isLargeScreen = false)
                    }
                }
            }
        }
    }
    FileBrowserOverlays(storageState, maxWidth, maxHeight, isLargeScreen = false, showSearchDialogMutableState)
}
