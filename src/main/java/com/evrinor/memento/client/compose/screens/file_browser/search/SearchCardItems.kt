/*
 * Builds the pieces of the search results card: a header per storage whose caret toggles that
 * storage's results in the shared SearchUiState, one clickable row per result, separators, and the
 * row of filter chips with its spacers. A clicked result is turned into a file item inside a
 * coroutine, which scrolls to the item's storage before sending UserRequestedShowSelectedItem. The
 * caller's searchResultClicked runs at once, without waiting for that coroutine.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.SearchResultsOrFailure
import com.evrinor.memento.client.common.statemachine.storage.StorageIdTypeAndDisplayName
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowSelectedItem
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.search.filters.FilterByFileCategory
import com.evrinor.memento.client.compose.screens.file_browser.search.filters.FilterByStorage
import com.evrinor.memento.client.compose.screens.file_browser.search.filters.FilterByYear
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.model.files.MementoSearchResult
import com.evrinor.memento.common.ui.MementoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A storage's header over its results: the caret shows or hides them. */
@Composable
fun StorageSearchHeader(
    storage: StorageIdTypeAndDisplayName,
    results: List<MementoSearchResult>,
    resultsOrFailure: SearchResultsOrFailure,
    searchUiState: MutableState<FileBrowserLocalProviders.SearchUiState>
) {
    // A storage missing from showStorageResults counts as expanded, so its results show until its
    // header is first toggled.
    val showResults = searchUiState.value.showStorageResults[storage.storageId] ?: true
    // The map is replaced rather than changed, with this storage's flag flipped. Assigning a new
    // SearchUiState to the MutableState is what recomposes its readers. For example, an absent
    // entry reads true, so the first click stores false.
    StorageProviderHeader(storage, results.size, showResults, resultsOrFailure.isSearchDone) {
        searchUiState.value = searchUiState.value.copy(
            showStorageResults = searchUiState.value.showStorageResults + (storage.storageId to !showResults)
        )
    }
}

/** A result: a click scrolls to its storage and asks the state machine to show the item there. */
@Composable
fun SearchResultItem(
    searchResult: MementoSearchResult,
    coroutineScope: CoroutineScope,
    scrollToStorageFromSearch: (String) -> Unit,
    processEvent: (Action) -> Unit,
    searchResultClicked: () -> Unit
) {
    SingleSearchResult(searchResult) {
        // Inside the coroutine, scrolling comes before the action. searchResultClicked below waits
        // for neither.
        coroutineScope.launch {
            val item = searchResult.convertToMementoFileItem()
            scrollToStorageFromSearch(item.storageControllerId)
            processEvent(UserRequestedShowSelectedItem(item))
        }
        searchResultClicked()
    }
}

@Composable
fun SearchResultsSeparator() {
    Divider(Modifier.fillMaxWidth().height(1.dp), color = MementoColors.Shade300.composeColor())
}

@Composable
fun SearchErrorsSeparator() {
    // Errors are separated by the same 1dp Shade300 divider as results.
    SearchResultsSeparator()
}

/** The three filter chips: drives, years, file categories. */
@Composable
fun SearchFilterChips(individualStorageStates: Map<String, IndividualStorageState>) {
    Row {
        // The storage filter gets one entry per storage state passed in.
        FilterByStorage(individualStorageStates.values.toList())
        FilterByYear()
        FilterByFileCategory()
    }
}

@Composable
fun SearchFilterSpacer() {
    Spacer(Modifier.width(8.dp))
}

@Composable
fun SearchFilterTrailer() {
    Spacer(Modifier.width(16.dp))
}
