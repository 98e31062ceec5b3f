/*
 * Lays out the wide-screen browser: the top bar, a divider, then a horizontally scrolling row of
 * StorageColumns, with FileBrowserOverlays composed after the column. focusedStorageViewIndex in
 * the shared UI state drives scrolling. Each change restarts the LaunchedEffect, which scrolls the
 * row and then calls focusStorageAfterDelay. The top bar only writes flags into the search,
 * progress and UI states, or pushes the settings token through the communicator.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.MementoSettingsScreenToken
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchTextField
import com.evrinor.memento.client.compose.screens.file_browser.search.runSearchWithDebounce
import com.evrinor.memento.common.localization.MementoStrings

/**
 * The browser on a wide screen: a top bar (logo, search, add a storage, settings) over one column
 * a storage side by side, scrolled to the focused one, with the browser's dialogs over them.
 */
@Composable
fun FileBrowserScreenLarge(
    storageState: State<UserFileStorageState>,
    applicationState: State<SuperState>,
    maxWidth: Dp,
    maxHeight: Dp,
    showSearchDialogMutableState: MutableState<Boolean>,
) {
    val fileBrowserUiState = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    val scrollState = rememberLazyListState()
    // The ids fix the column count for the width below. At 1200dp, 3 ids give 400dp columns; 5 ids
    // give 240dp, which is raised to 320dp, so the row scrolls. No ids counts as one column.
    val storageIds = storageState.value.availableStorageIds
    // Columns share the width, each at least 320dp (or the whole width when that is narrower).
    val columnWidth = maxOf(maxWidth / storageIds.size.coerceAtLeast(1), minOf(320.dp, maxWidth))

    // Keyed on the index, so a new value cancels the running effect and starts again, while
    // writing the same index does not restart it. Scrolling finishes before focusStorageAfterDelay
    // runs.
    LaunchedEffect(fileBrowserUiState.value.focusedStorageViewIndex) {
        scrollToFocusedStorage(scrollState, fileBrowserUiState)
        focusStorageAfterDelay(fileBrowserUiState)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        FileBrowserTopBar(fileBrowserUiState, showSearchDialogMutableState)
        Divider()
        LazyRow(state = scrollState, modifier = Modifier.fillMaxSize()) {
            // Keying by storage id keeps each column's item state with its storage when the list
            // reorders; the index is passed on to the column.
            itemsIndexed(storageIds, key = { _, id -> id }) { index, storageId ->
                Row(modifier = Modifier.width(columnWidth).fillMaxHeight()) {
                    Box(modifier = Modifier.weight(1f)) {
                        StorageColumn(storageState, storageId, index, columnWidth, isLargeScreen = true)
                    }
                    Divider(modifier = Modifier.fillMaxHeight().width(1.dp))
                }
            }
        }
    }
    // Passes isLargeScreen = true, so the overlays use their wide layouts.
    FileBrowserOverlays(storageState, maxWidth, maxHeight, isLargeScreen = true, showSearchDialogMutableState)
}

/** The browser's top bar, on both screen sizes: the logo, the search field once search is on, then the progress card, search, add a storage and settings. */
@Composable
internal fun FileBrowserTopBar(
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    showSearchDialogMutableState: MutableState<Boolean>,
) {
    val processAction = communicator()
    val searchUiState = FileBrowserLocalProviders.searchUiStateExtractor()
    val searchFilterState = FileBrowserLocalProviders.searchFilterStateExtractor()
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 32dp logo sits in the 56dp bar with 16dp horizontal padding.
        Image(MementoDrawables.mementoLogo.asPainter(), MementoDrawables.mementoLogo.description(), Modifier.height(32.dp))
        // The search field takes the room between the logo and the icons; a typed name opens the
        // search dropdown, whose results come from every storage.
        Box(modifier = Modifier.weight(1f)) {
            // The weighted Box stays even when the field is hidden, so it always pushes the icons
            // to the right end.
            if (searchUiState.value.showSearchField) {
                // The field is disabled while the large search card holds its own query field. The
                // exit icon's composable is built and invoked in place. The typed value is not
                // passed on: runSearchWithDebounce gets the states instead.
                SearchTextField(
                    isEnabled = searchUiState.value.isSearchFieldEnabled,
                    leadingIcon = { Image(MementoDrawables.searchIcon.asPainter(), MementoDrawables.searchIcon.description(), Modifier.size(18.dp)) },
                    trailingIcon = {
                        FileBrowserScreenLargeTopBarExitIcon(
                            searchUiState.value.isSearchFieldEnabled,
                            { showSearchDialogMutableState.value = false },
                            processAction,
                            searchFilterState,
                            searchUiState
                        )()
                    },
                    placeholder = MementoStrings.mementoSearchStrings.title,
                    onValueChange = { runSearchWithDebounce(processAction, searchFilterState, searchUiState) },
                    showSearchDropDown = { showSearchDialogMutableState.value = true },
                )
            }
        }
        // The operations icon flips the show flag in the progress card's state.
        val progressCardState = showProgressBoxState()
        TopBarIcon(EvriNorDrawables.operationsIcon) {
            progressCardState.value = progressCardState.value.copy(show = !progressCardState.value.show)
        }
        // The search icon only appears before the field is shown, and it only switches the field
        // on.
        if (!searchUiState.value.showSearchField) {
            TopBarIcon(MementoDrawables.searchIcon) { searchUiState.value = searchUiState.value.copy(showSearchField = true) }
        }
        // Opens the add-storage window, which storageProviderItem hides once a request is sent.
        TopBarIcon(MementoDrawables.addDriveIcon) {
            fileBrowserUiState.value = fileBrowserUiState.value.copy(isAddStorageWindowVisible = true)
        }
        // Pushes the settings token onto the screen stack, constructed with false.
        TopBarIcon(MementoDrawables.settingsIcon) { processAction(AddToStack(MementoSettingsScreenToken(false))) }
    }
}

/**
 * A 24dp clickable icon, with the drawable's own description used as the content description.
 */
@Composable
internal fun TopBarIcon(drawable: com.evrinor.common.ui.EvriNorDrawable, onClick: () -> Unit) {
    Image(
        painter = drawable.asPainter(),
        contentDescription = drawable.description(),
        modifier = Modifier.size(24.dp).clickable(onClick = onClick)
    )
}
