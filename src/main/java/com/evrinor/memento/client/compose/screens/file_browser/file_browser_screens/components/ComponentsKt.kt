/*
 * Draws one fixed-width cell of a file browser row that shows either an item's last-touched date
 * or its formatted size, depending on the sort mode. LastTouched reads the shared file browser UI
 * state to decide the selection highlight and picks the text from sortBy. It then pads the cell so
 * it sits at the right edge of its column and follows the horizontal scroll offset, keeping it
 * pinned in place. The text shade depends on whether a blocked transfer id is given.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.util.getFormattedFileSize
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.common.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.ui.MementoColors
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Used both as the cell's width and in the start-padding calculation, so changing it moves the
 * cell and resizes it.
 */
val lastTouchedWidth = 136.dp

@Composable
fun LastTouched(
    fileItem: MementoFileItem,
    columnWidth: Dp,
    horizontalScrollState: ScrollState,
    blockedTransferId: UInt?,
    sortBy: SortBy
) {
    // Keeps the column pinned while the row content scrolls horizontally
    val scrollCorrection = with(LocalDensity.current) { horizontalScrollState.value.toDp() }
    val fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }
    // When no selection list exists, the item counts as unselected.
    val isSelected = fileBrowserUiState.filesAndFoldersSelected?.contains(fileItem) ?: false
    // Both name and modification-date sorting show the date. Size sorting shows the size for files
    // only. For example, a folder sorted by size shows an empty cell.
    val text = when(sortBy) {
        SortBy.BY_NAME -> {
            // Uses the device's default time zone and keeps only the date part, formatted as ISO
            // year-month-day. A missing timestamp gives an empty string.
            fileItem.lastTouched?.let { lastTouched ->
                lastTouched.toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
            } ?: ""
        }
        SortBy.BY_MODIFICATION_DATE -> {
            fileItem.lastTouched?.let { lastTouched ->
                lastTouched.toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
            } ?: ""
        }
        SortBy.SIZE -> {
            when(fileItem) {
                is MementoFile -> {
                    getFormattedFileSize(fileItem.size)
                }
                is MementoFolder -> {
                    ""
                }
            }
        }
    }
    // Example: columnWidth 400dp and a scroll of 50dp give a start padding of 400 − 136 + 50 =
    // 314dp. The vertical padding comes after the 40dp height, so the background drawn later
    // covers only the inner 36dp.
    val modifier = Modifier
        .padding(start = (columnWidth - lastTouchedWidth) + scrollCorrection)
        .height(40.dp)
        .padding(vertical = 2.dp)
        .width(lastTouchedWidth)



    // The outer row carries the selection background. Its children are aligned to the bottom.
    androidx.compose.foundation.layout.Row(
        modifier = modifier
            .background(color = if(isSelected) MementoColors.Shade300.composeColor() else MaterialTheme.colors.surface),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .width(IntrinsicSize.Max)
                .padding(start = 8.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The text is kept to a single line and is cut with an ellipsis if it does not fit the
            // 136dp cell.
            Text(
                text = text,
                modifier = Modifier
                    .align(Alignment.CenterVertically),
                color =  if(blockedTransferId != null) EvriNorColors.Shade500.composeColor() else EvriNorColors.Shade600.composeColor(),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 24.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
