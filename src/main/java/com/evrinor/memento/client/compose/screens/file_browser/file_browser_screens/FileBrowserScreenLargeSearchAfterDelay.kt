/*
 * Waits one second, then dispatches a UserRequestedSearch built from the current filter state: the
 * query, the selected storages, the year range and the file categories, plus the coroutine scope
 * held in the UI state.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.MementoSearchFilters
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedSearch

import kotlinx.coroutines.delay

internal suspend fun searchAfterDelay(
    processAction: (Action) -> Unit,
    searchFilterState: MutableState<FileBrowserLocalProviders.SearchFilterState>,
    searchUiState: MutableState<FileBrowserLocalProviders.SearchUiState>
) {
    // Both states are read only after this pause, so edits made during the wait are included in
    // the search.
    delay(1000L)
    // The scope is force-unwrapped, so the UI state must hold a search coroutine scope by the time
    // the delay ends.
    processAction(
        UserRequestedSearch(
            searchTerm = searchFilterState.value.query,
            filters = MementoSearchFilters(
                selectedStorageIds = searchFilterState.value.selectedStorages,
                yearRange = searchFilterState.value.yearRange,
                fileCategories = searchFilterState.value.selectedFileCategories
            ),
            coroutineScope = searchUiState.value.searchCoroutineScope!!
        )
    )
}
