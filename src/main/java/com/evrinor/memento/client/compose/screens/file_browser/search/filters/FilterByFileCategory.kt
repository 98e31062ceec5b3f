/*
 * Renders a file-category filter: a small button that opens a dropdown with one checkbox row per
 * FileCategory. The current selection lives in a shared search-filter state from
 * FileBrowserLocalProviders. Checking rows only rewrites that state, and the search request goes
 * out through the communicator action when the menu is dismissed. The description extension below
 * supplies each row's label.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search.filters

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.FileCategory
import com.evrinor.memento.client.common.statemachine.storage.MementoSearchFilters
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedFilterSearchResults
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors

/**
 * A stateless entry point with two pieces of state: the local open/closed flag and the shared
 * filter state. The filter state is read by the indicator dot, the checkboxes and the dismiss
 * handler.
 */
@Composable
fun FilterByFileCategory() {
    // Local to this composable and kept across recompositions; the button flips it and
    // onDismissRequest clears it.
    var isExpanded by remember { mutableStateOf(false) }
    val searchFilterStateMutable = FileBrowserLocalProviders.searchFilterStateExtractor()
    // remember has no keys, so the object captured on first composition is kept; if the extractor
    // later returns a different object, this composable keeps using the first one. Writes through
    // this delegate go to the shared object, not a copy.
    var searchFilterState by remember { searchFilterStateMutable }


    // Used only in onDismissRequest, so toggling checkboxes never triggers a search by itself.
    val processAction = communicator()


    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The click only flips isExpanded and sends no search request; only dismissing the menu
        // applies the filter.
        Button(
            onClick = { isExpanded = !isExpanded },
            modifier = Modifier
                .defaultMinSize(1.dp, 1.dp)
                .height(24.dp)
                .padding(end = 16.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = MementoColors.Primary100.composeColor(),
            ),
            contentPadding = PaddingValues(),
        ) {
            // The dot appears as soon as at least one category is checked, even before dismissal
            // has sent the search. For example, checking IMAGE shows the dot at once while results
            // stay unchanged.
            if (searchFilterState.selectedFileCategories.isNotEmpty()) {
                Canvas(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(8.dp),
                    onDraw = {
                        drawCircle(
                            EvriNorColors.Primary500.composeColor()
                        )
                    })
            }
            // The label is nudged up 1dp and the chevron down 1dp, so changing one offset shifts
            // their relative alignment inside the 24dp-high button.
            Text(
                text = MementoStrings.mementoSearchStrings.fileCategory,
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .offset(y = (-1).dp),

                color = MementoColors.Primary900.composeColor(),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            // The painter and the contentDescription follow the same isExpanded test, so the icon
            // and its accessibility text always agree.
            Image(
                painter = if (isExpanded) {
                            MementoDrawables.chevronUp.asPainter()
                          } else {
                            MementoDrawables.chevronDown.asPainter()
                          },
                contentDescription = if (isExpanded) {
                                        MementoDrawables.chevronUp.description()
                                     } else {
                                        MementoDrawables.chevronDown.description()
                                     },
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .offset(y = 1.dp),
                colorFilter = ColorFilter.tint(
                    MementoColors.Primary900.composeColor()
                )
            )
        }

        // The menu is composed only while open, so expanded = isExpanded inside it is always true
        // at that point; closing goes through onDismissRequest.
        if (isExpanded) {
            Column(
                modifier = Modifier
                    .offset(y = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start

            ) {
                // Only fileCategories is passed, so every other MementoSearchFilters
                // parameter takes its default value. Dismissing with no change still sends a
                // request with the current selection.
                DropdownMenu(
                    expanded = isExpanded,
                    // Closing the menu applies the selected categories as a search filter
                    onDismissRequest = {
                        isExpanded = false
                        processAction(
                            UserRequestedFilterSearchResults(
                                MementoSearchFilters(
                                    fileCategories = searchFilterState.selectedFileCategories
                                )
                            )
                        )
                    }
                ) {
                    // One row per enum constant in declaration order, so adding a FileCategory
                    // adds a row, and its label needs a matching branch in description.
                    FileCategory.entries.forEach { fileCategory ->
                        Row(
                            modifier = Modifier
                                .clickable {
                                    // The row click and the checkbox callback each toggle once. A
                                    // tap handled by the checkbox does not also toggle through the
                                    // row, so the category changes once, not twice.
                                    searchFilterState =
                                        searchFilterState.toggleFileCategory(fileCategory)
                                }
                                .padding(top = 16.dp, bottom = 16.dp)
                                .height(24.dp)
                                .fillMaxWidth(1.0f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The checked state is derived from the selection rather than stored
                            // per row, so it always matches what the dismiss handler will send.
                            Checkbox(
                                checked = searchFilterState.selectedFileCategories.contains(fileCategory),
                                onCheckedChange = {
                                    searchFilterState =
                                        searchFilterState.toggleFileCategory(fileCategory)
                                },
                                modifier = Modifier
                                    .alignByBaseline()
                                    .scale(0.8f)
                            )
                            // Long localized labels are cut to one line with an ellipsis, so rows
                            // keep their fixed 24dp height.
                            Text(
                                text = fileCategory.description(),
                                modifier = Modifier
                                    .alignByBaseline()
                                    .padding(end = 16.dp),
                                color = EvriNorColors.Shade800.composeColor(),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Start,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The category's label in the filter menu. */
fun FileCategory.description(): String = when (this) {
    // The when is an exhaustive expression with no else branch, so a new FileCategory constant
    // fails to compile until it gets a label here.
    FileCategory.AUDIO -> MementoStrings.mementoSearchStrings.audio
    FileCategory.VIDEO -> MementoStrings.mementoSearchStrings.video
    FileCategory.IMAGE -> MementoStrings.mementoSearchStrings.image
    FileCategory.DOCUMENT -> MementoStrings.mementoSearchStrings.document
    FileCategory.SPREADSHEET -> MementoStrings.mementoSearchStrings.spreadsheet
    FileCategory.PDF -> MementoStrings.mementoSearchStrings.pdf
    FileCategory.OTHER -> MementoStrings.mementoSearchStrings.other
}
