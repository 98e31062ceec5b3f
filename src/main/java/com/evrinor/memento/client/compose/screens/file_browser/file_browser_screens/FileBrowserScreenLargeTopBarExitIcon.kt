/*
 * Draws an 18 dp exit icon tinted with Shade900 that, when enabled, steps a search back on each
 * click. A non-empty query is cleared first; a click while the query is already empty hides the
 * search field and closes the dropdown. Either way, the debounced search runner is then called
 * with the same action handler and states.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.compose.screens.file_browser.search.runSearchWithDebounce

/**
 * The states are shared MutableState holders, so the changes made on click are visible to every
 * other reader of those states.
 */
internal class FileBrowserScreenLargeTopBarExitIcon(
    val isEnabled: Boolean,
    val closeSearchDropdown: () -> Unit,
    val processAction: (Action) -> Unit,
    val searchFilterState: MutableState<FileBrowserLocalProviders.SearchFilterState>,
    val searchUiState: MutableState<FileBrowserLocalProviders.SearchUiState>
) {
    @Composable
    operator fun invoke() {
        Image(
            EvriNorDrawables.exitIcon.asPainter(),
            EvriNorDrawables.exitIcon.description(),
            Modifier
                .size(18.dp)
                .clickable {
                    if (isEnabled){
                        // Leaving a search that has text takes two clicks: for example, the query
                        // "cat" is emptied by the first click, and the second click hides the
                        // field.
                        if (searchFilterState.value.query.isEmpty()) {
                            searchUiState.value =
                                searchUiState.value.copy(showSearchField = false)
                            closeSearchDropdown()
                        } else {
                            searchFilterState.value =
                                searchFilterState.value.copy(query = "")
                        }
                        // This call follows both branches, so the runner sees the query and UI
                        // state just as they were updated.
                        runSearchWithDebounce(
                            processAction,
                            searchFilterState,
                            searchUiState
                        )
                    }

                },
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(EvriNorColors.Shade900.composeColor())
        )
    }
}
