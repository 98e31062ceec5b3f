/*
 * Shows the search card: a title row with a minimize or maximize button, a query field and divider
 * in full mode only, a filter row, and a lazy list that gives each storage a results group, an
 * error pill or a waiting row. The query is held twice. The shared searchFilterState carries the
 * text the search uses, and a local TextFieldValue also keeps the caret. The field and exit-icon
 * handlers write both before calling runSearchWithDebounce. That function swaps the coroutine
 * scope stored in searchUiState, so each new query cancels the search still pending from the
 * previous one.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search

import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.searchAfterDelay
import com.evrinor.common.client.compose.composeColor
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.compose.util.fadingBottom
import com.evrinor.common.client.compose.util.onShiftAndBackspacePressed
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.SearchResultsOrFailure
import com.evrinor.memento.client.common.statemachine.storage.StorageIdTypeAndDisplayName
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedClearSearch
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedClearSearchFilters
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.MementoTheme
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.getIconForController
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Builds the whole card from the maps passed in. Per-storage expand flags and the search scope are
 * read from and written to the searchUiState that comes from FileBrowserLocalProviders. Filters
 * are edited through searchFilterState.
 */
@Suppress("FunctionName")
@Composable
fun SearchAndResultsCard(
    searchResults: Map<StorageIdTypeAndDisplayName, SearchResultsOrFailure>,
    individualStorageStates: Map<String, IndividualStorageState>,
    isInDropdown: Boolean,
    scrollToStorageFromSearch: (String) -> Unit,
    searchResultClicked: () -> Unit,
    upperRightButtonClicked: () -> Unit,
) {
    // The Action sink passed to the filter reset, the debounced search and every result row, so
    // all of them reach the same state machine.
    val processEvent = communicator()
    val coroutineScope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }

    val searchFilterStateMutable = FileBrowserLocalProviders.searchFilterStateExtractor()
    // remember has no key, so the MutableState captured in the first composition is kept for the
    // card's lifetime even if the provider later returns another instance.
    val searchFilterState = remember { searchFilterStateMutable }
    val searchUiStateMutable = FileBrowserLocalProviders.searchUiStateExtractor()
    // Same no-key remember as above, so the UI state object is fixed at first composition.
    val searchUiState = remember { searchUiStateMutable }

    // Seeded once from the stored query with the caret at the end. For example, query "tax" gives
    // TextRange(3), placing the caret after "x". Later recompositions do not resync it from
    // searchFilterState.
    val textFieldState = remember {
        val initialText = searchFilterState.value.query
        mutableStateOf(
            TextFieldValue(
                text = initialText,
                selection = TextRange(initialText.length),
            ),
        )
    }

    val searchResultsLazyListState = rememberLazyListState()

    // Turns a vertical drag on the list into scrolling. The delta is negated so the content
    // follows the finger: dragging down by 10px calls scrollBy(-10f). Each drag event launches its
    // own coroutine on the composition scope.
    val verticalDraggableState = rememberDraggableState { delta ->
        coroutineScope.launch {
            searchResultsLazyListState.scrollBy(
                -delta,
            )
        }
    }

    // The no-indication clickable gives no ripple, and its empty handler keeps taps on blank card
    // areas from reaching whatever lies underneath.
    Card(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = MutableInteractionSource(),
                indication = null,
            ) {
                // Consume click event
            },
        shape = ShapeUtil.roundedCornerShape,
        elevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxSize().fadingBottom(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header
            // Title
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = MementoStrings.mementoSearchStrings.title,
                    modifier = Modifier.padding(top = 16.dp),
                    color = EvriNorColors.Shade500.composeColor(),
                    style = EvriNorTextStyles.h4,
                )
                // The click is only forwarded; which icon is drawn depends on isInDropdown.
                TopRightButtonInSearchCard(isInDropdown = isInDropdown) {
                    upperRightButtonClicked()
                }
            }
            // Search bar, only on full search
            if (!isInDropdown) {
                // The constant key makes this run once each time the full-search branch enters
                // composition. It runs after the requester is attached to the text field below, so
                // the field gets focus on opening.
                LaunchedEffect(true) {
                    requester.requestFocus()
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Image(
                        painter = MementoDrawables.searchIcon.asPainter(),
                        contentDescription = MementoDrawables.searchIcon.description(),
                        modifier = Modifier.padding(start = 8.dp, top = 8.dp).size(18.dp),
                        colorFilter = ColorFilter.tint(EvriNorColors.Shade700.composeColor()),
                    )
                    Box(modifier = Modifier, contentAlignment = Alignment.CenterEnd) {
                        // onValueChange writes the query into searchFilterState before calling
                        // runSearchWithDebounce. That function reads
                        // searchFilterState.value.query, so reversing the order would search the
                        // previous text.
                        BasicTextField(
                            value = textFieldState.value,
                            onValueChange = { newValue: TextFieldValue ->
                                searchFilterState.value = searchFilterState.value.copy(query = newValue.text)
                                textFieldState.value = newValue
                                runSearchWithDebounce(processEvent, searchFilterState, searchUiState)
                            },
                            modifier = Modifier
                                    .padding(start = 8.dp, top = 8.dp)
                                    .onShiftAndBackspacePressed {
                                // Shift+Backspace trims one character from the shared query, so
                                // "report" becomes "repor". This path changes only
                                // searchFilterState and starts no search.
                                searchFilterState.value = searchFilterState.value.copy(query = searchFilterState.value.query.dropLast(1))
                            }
                                .focusRequester(requester).fillMaxWidth(1.0f),
                            singleLine = true,
                        )
                        Image(
                            painter = MementoDrawables.exitIcon.asPainter(),
                            contentDescription = MementoDrawables.exitIcon.description(),
                            modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 8.dp).size(18.dp).clickable {
                                // Clearing both copies keeps the field and the shared query in
                                // step. The following call sees an empty query and takes the clear
                                // branch of runSearchWithDebounce.
                                searchFilterState.value = searchFilterState.value.copy(query = "")
                                textFieldState.value = textFieldState.value.copy(text = "")
                                runSearchWithDebounce(processEvent, searchFilterState, searchUiState)
                            },
                            colorFilter = ColorFilter.tint(EvriNorColors.Shade700.composeColor()),
                        )
                    }
                }
                // The divider belongs to the full-search branch, so in dropdown mode the filters
                // follow the title directly.
                Divider(
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .fillMaxWidth(1.0f).height(2.dp)
                        .background(color = MementoColors.Shade700.composeColor()),
                )
            }

            // Filters
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = MementoStrings.mementoSearchStrings.filters,
                    color = EvriNorColors.Shade800.composeColor(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // The local filter state is reset with clearFilters() and the state machine is
                // told separately via UserRequestedClearSearchFilters. Both are needed because
                // this handler changes no other state.
                TextButton(
                    onClick = {
                        searchFilterState.value = searchFilterState.value.clearFilters()
                        processEvent(UserRequestedClearSearchFilters)
                    },
                ) {
                    Text(
                        text = MementoStrings.mementoSearchStrings.clearFilters,
                        color = EvriNorColors.Shade800.composeColor(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        fontStyle = FontStyle.Normal,
                    )
                }
            }

            // Chips for the storages in individualStorageStates.
            SearchFilters(individualStorageStates)

            // SearchResults
            LazyColumn(
                modifier = Modifier
                    .draggable(
                        verticalDraggableState,
                        orientation = Orientation.Vertical,
                    )
                    .animateContentSize(
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioNoBouncy,
                            stiffness = Spring.StiffnessLow,
                        ),
                    ),
                state = searchResultsLazyListState,
            ) {
                // Storages appear in the map's iteration order. Each storage adds either a header,
                // its rows and a separator, or an error pill and a separator, or a waiting row and
                // a separator.
                searchResults.forEach { (storageIdTypeAndDisplayName, searchResultsOrFailure) ->
                    val searchResultsSubList = searchResultsOrFailure.searchResults
                    val errors = searchResultsOrFailure.failureReason
                    // A storage id seen for the first time gets showStorageResults = true, so new
                    // groups start expanded. An id that already has a value keeps it. The write
                    // happens during list construction and replaces the whole UiState copy.
                    if (searchUiState.value.showStorageResults[storageIdTypeAndDisplayName.storageId] == null) {
                        searchUiState.value = searchUiState.value.copy(
                            showStorageResults = searchUiState.value.showStorageResults.minus(storageIdTypeAndDisplayName.storageId).plus(
                                Pair(
                                    storageIdTypeAndDisplayName.storageId,
                                    true,
                                ),
                            ),
                        )
                    }
                    // Results take precedence over failureReason, so if both are non-null the
                    // results branch is used. Only when both are null is the storage shown as
                    // still waiting.
                    if (searchResultsSubList != null) {
                        // SearchResultsHeader
                        item {
                            StorageSearchHeader(storageIdTypeAndDisplayName, searchResultsSubList, searchResultsOrFailure, searchUiState)
                        }
                        // The entry is present because the block above inserted it when missing. A
                        // false value keeps the header and separator but hides the rows.
                        if (searchUiState.value.showStorageResults[storageIdTypeAndDisplayName.storageId]!!) {
                            // Each row gets the shared coroutine scope, the scroll callback, the
                            // event sink and the click callback. What a row does with them is
                            // decided inside SearchResultItem.
                            items(searchResultsSubList) { searchResult ->
                                SearchResultItem(searchResult, coroutineScope, scrollToStorageFromSearch, processEvent, searchResultClicked)
                            }
                        }
                        // Separator
                        item {
                            SearchResultsSeparator()
                        }
                    } else if (errors != null) {
                        item {
                            SearchErrors(storageIdTypeAndDisplayName)
                        }
                        // Separator
                        item {
                            SearchErrorsSeparator()
                        }
                    } else {
                        // A waiting storage reuses the error separator, so pending and failed
                        // groups are spaced alike.
                        item {
                            WaitingForSearchResults(storageIdTypeAndDisplayName)
                        }

                        item {
                            SearchErrorsSeparator()
                        }
                    }
                }
            }
        }
    }
}

/**
 * In dropdown mode draws a 16dp maximize icon; otherwise draws a 24dp minimize icon. Both call the
 * same onClick, so the caller decides what switching modes means.
 */
@Suppress("FunctionName")
@Composable
fun TopRightButtonInSearchCard(
    isInDropdown: Boolean,
    onClick: () -> Unit,
) {
    if (isInDropdown) {
        Image(
            painter = MementoDrawables.maximize.asPainter(),
            contentDescription = MementoDrawables.maximize.description(),
            modifier = Modifier.padding(start = 0.dp, top = 24.dp).size(16.dp)
                .clickable {
                    onClick()
                },
            colorFilter = ColorFilter.tint(EvriNorColors.Shade900.composeColor()),
        )
    } else {
        Image(
            painter = MementoDrawables.minimize.asPainter(),
            contentDescription = MementoDrawables.minimize.description(),
            modifier = Modifier.padding(start = 0.dp, top = 24.dp).size(24.dp)
                .clickable {
                    onClick()
                },
            colorFilter = ColorFilter.tint(EvriNorColors.Shade900.composeColor()),
        )
    }
}

/**
 * One horizontally scrollable row of exactly three items: the chips, a spacer and a trailer. When
 * the chips are wider than the card, the row scrolls as a whole.
 */
@Suppress("FunctionName")
@Composable
fun SearchFilters(individualStorageStates: Map<String, IndividualStorageState>) {
    LazyRow(
        modifier = Modifier.padding(bottom = 8.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
    ) {
        item {
            SearchFilterChips(individualStorageStates)
        }
        item {
            SearchFilterSpacer()
        }
        item {
            SearchFilterTrailer()
        }
    }
}

/**
 * A rounded 32dp pill showing the storage type's icon, the storage's display name and the
 * search-failed text. The name is capped at one line with an ellipsis and takes 0.7 of the width
 * available when it is measured, and the failure text fills what is left. The -2dp offset nudges
 * the name upward within the pill.
 */
@Suppress("FunctionName")
@Composable
fun SearchErrors(controllerAndDisplayName: StorageIdTypeAndDisplayName) {
    Row(
        modifier = Modifier.padding(top = 16.dp, bottom = 16.dp).height(32.dp)
            .clip(
                ShapeUtil.roundedCornerShape,
            )
            .background(MementoColors.Primary100.composeColor()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = getIconForController(controllerAndDisplayName.storageType).asPainter(),
            contentDescription = getIconForController(controllerAndDisplayName.storageType).description(),
            modifier = Modifier.padding(start = 8.dp).size(24.dp),
        )
        Text(
            text = controllerAndDisplayName.displayName,
            modifier = Modifier.padding(start = 8.dp, end = 8.dp).offset(y = -(2).dp).fillMaxWidth(0.7f),
            color = MementoTheme.colors.primaryVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = MementoStrings.mementoUserStorageSubMachineStrings.searchFailed,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Non-empty query: cancels the previous search scope, stores a fresh scope in searchUIState and
 * launches searchAfterDelay in it. A cancelled CoroutineScope cannot launch again, which is why a
 * new one is created on every call. Typing "ab" quickly cancels the job started for "a" before it
 * finishes. Empty query: sends UserRequestedClearSearch and cancels any pending scope.
 */
internal fun runSearchWithDebounce(processEvent: (Action) -> Unit, searchFilterState: MutableState<FileBrowserLocalProviders.SearchFilterState>, searchUIState: MutableState<FileBrowserLocalProviders.SearchUiState>) {
    // Only length is tested, so a query of spaces still starts a search.
    if (searchFilterState.value.query.length > 0) {
        searchUIState.value.searchCoroutineScope?.cancel()
        // Each search runs on Dispatchers.Default, outside the composition scope, so leaving the
        // composition does not stop it. Only the cancel calls in this function stop it.
        searchUIState.value = searchUIState.value.copy(searchCoroutineScope = CoroutineScope(Dispatchers.Default))
        searchUIState.value.searchCoroutineScope?.launch {
            searchAfterDelay(processEvent, searchFilterState, searchUIState)
        }
    } else {
        // The clear event is sent before the pending search is cancelled. The cancelled scope
        // stays stored in searchUIState until the next non-empty query replaces it.
        processEvent(UserRequestedClearSearch)
        searchUIState.value.searchCoroutineScope?.cancel()
    }
}
