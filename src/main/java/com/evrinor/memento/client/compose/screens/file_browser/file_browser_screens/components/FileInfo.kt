/*
 * Draws a details card for one file-browser item from a FileItemMetadataResponse, pinned to the
 * bottom of the space it is given. While the response is loading it shows a spinner. If the
 * response has no metadata it shows a message. Otherwise it draws three bands: a header with the
 * item icon, the name and an exit button, then the path, then type, size and last-modified date.
 * FileItemInfo hands the path string to ItemDetailsPath, which splits it on "/" into a scrollable
 * breadcrumb row. Closing is only reported through onExit, so the caller decides what to hide.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.client.util.getFormattedFileSize
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.common.util.FileExtensionToDrawable
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.ui.util.LoadingMementoAnimation
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.FileItemMetadataResponse
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.ui.MementoColors
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Picks one of three states in order: isLoading wins even if metadata is present, then a null
 * metadata shows the fallback text, and only then are the detail bands drawn. The item's own type
 * (MementoFile or not) chooses the icon and size shown, while name, path, type and date come from
 * the metadata.
 */
@Composable
fun FileItemInfo(
    metadataResponse: FileItemMetadataResponse,
    isLargeScreen: Boolean,
    onExit: () -> Unit,
) {
    val modifier = Modifier.fillMaxSize()
    // On large screens the card gets a 3dp inset on the sides and bottom so it floats inside its
    // area. On small screens it runs edge to edge.
    val extraModifier =
        when (isLargeScreen) {
            true ->
                Modifier
                    .padding(horizontal = 3.dp)
                    .padding(bottom = 3.dp)
            false -> {
                Modifier
            }
        }
    // BottomCenter alignment keeps the fixed-height card at the bottom of the full-size box,
    // leaving the space above it empty.
    Box(
        modifier = modifier.then(extraModifier),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The card is fixed at 200dp, and 16dp of bottom padding leaves 184dp for the bands. Each
        // band's fillMaxHeight fraction applies to the height still left when it is measured. So
        // 0.33 gives about 61dp, 0.5 of the remaining 123dp gives about 62dp, and the last band
        // fills the rest, which splits the card into roughly equal thirds.
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .height(200.dp)
                    .clip(ShapeUtil.roundedCornerShape6dp)
                    .background(EvriNorColors.Shade200.composeColor())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The spinner is centred in the whole card area, so the card keeps its size while
            // loading.
            if (metadataResponse.isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    LoadingMementoAnimation(18.dp)
                }
            } else {
                // The run block draws the "details not retrieved" text and then yields null. That
                // one null is what skips the metadata?.let below, so nothing else is drawn in that
                // case.
                val metadata =
                    metadataResponse.metadata?.let {
                        it
                    } ?: run {
                        Text(MementoStrings.mementoFileBrowserScreenStrings.detailsNotRetrieved)

                        null
                    }
                metadata?.let {
                    // A MementoFile gets an icon chosen from its file data. Any other item type
                    // falls back to the folder icon.
                    val fileDrawable =
                        if (metadataResponse.item is MementoFile) {
                            FileExtensionToDrawable.getFileDrawable(metadataResponse.item as MementoFile)
                        } else {
                            MementoDrawables.folderIcon
                        }
                    // Item name
                    Row(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.33f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Header widths are fractions of the space still left in the row. With row
                        // width W, the info icon takes 0.1W, the next part 0.9 × 0.9W = 0.81W, and
                        // the exit button the remaining 0.09W.
                        Row(
                            modifier = Modifier.fillMaxWidth(0.1f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Image(
                                painter = EvriNorDrawables.informationIcon.asPainter(),
                                contentDescription = EvriNorDrawables.informationIcon.description(),
                                modifier = Modifier.size(24.dp),
                                colorFilter = ColorFilter.tint(EvriNorColors.Shade700.composeColor()),
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(0.9f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Image(
                                painter = fileDrawable.asPainter(),
                                contentDescription = fileDrawable.description(),
                                modifier =
                                    Modifier
                                        .align(Alignment.CenterVertically)
                                        .padding(end = 16.dp),
                                colorFilter = ColorFilter.tint(MementoColors.Shade700.composeColor()),
                            )
                            // A missing name shows "N/A". Long names are cut to one line with an
                            // ellipsis so the exit button keeps its slot.
                            Text(it.name ?: "N/A", fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The exit icon is the only clickable element in the card and simply
                            // forwards the click to onExit.
                            Image(
                                painter = EvriNorDrawables.exitIcon.asPainter(),
                                contentDescription = EvriNorDrawables.exitIcon.description(),
                                modifier =
                                    Modifier
                                        .size(18.dp)
                                        .clickable { onExit() },
                                colorFilter = ColorFilter.tint(EvriNorColors.Shade900.composeColor()),
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.5f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This empty row takes the same 0.1 width as the header's info icon, so
                        // the path lines up under the item name.
                        Row(
                            modifier = Modifier.fillMaxWidth(0.1f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                        }
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                MementoStrings.mementoFileBrowserScreenStrings.path,
                                color = EvriNorColors.Shade700.composeColor(),
                                fontSize = 12.sp,
                            )
                            // A null path becomes "N/A", which ItemDetailsPath shows as a single
                            // segment with no separator.
                            ItemDetailsPath(it.path ?: "N/A")
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Another empty 0.1-width row keeps the type, size and date columns
                        // aligned with the name above.
                        Row(
                            modifier = Modifier.fillMaxWidth(0.1f).background(Color.Green),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                        }
                        // The three columns again share the remaining width. After the indent
                        // leaves 0.9W, the type column gets about 0.3W, the size column 0.5 of
                        // what remains (about 0.3W), and the date column the rest.
                        Column(
                            modifier = Modifier.fillMaxWidth(0.33f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                MementoStrings.mementoFileBrowserScreenStrings.type,
                                color = EvriNorColors.Shade700.composeColor(),
                                fontSize = 12.sp,
                            )
                            // fileType must be non-null whenever metadata is present, because the
                            // !! makes a null throw during composition.
                            Text(it.fileType!!.name)
                        }
                        Column(
                            modifier = Modifier.fillMaxWidth(0.5f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                MementoStrings.mementoFileBrowserScreenStrings.size,
                                color = EvriNorColors.Shade700.composeColor(),
                                fontSize = 12.sp,
                            )
                            // Only files carry a size, which is shown through
                            // getFormattedFileSize. Folders and other items show "N/A".
                            Text(
                                if (metadataResponse.item is MementoFile) {
                                    getFormattedFileSize((metadataResponse.item as MementoFile).size)
                                } else {
                                    "N/A"
                                },
                            )
                        }
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                MementoStrings.mementoFileBrowserScreenStrings.lastModified,
                                color = EvriNorColors.Shade700.composeColor(),
                                fontSize = 12.sp,
                            )
                            // Instant.DISTANT_PAST stands for an unknown modification time and
                            // shows as "N/A". Any other instant is converted in the device's
                            // current time zone, and only its date part is shown, in LocalDate's
                            // ISO form, e.g. 2021-03-04.
                            if (it.lastModified == Instant.DISTANT_PAST) {
                                Text("N/A")
                            } else {
                                Text(
                                    it.lastModified.toLocalDateTime(TimeZone.currentSystemDefault()).date.toString(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders a path as a breadcrumb row that can be scrolled sideways. Each segment is followed by a
 * chevron, and the last chevron is invisible.
 */
@Composable
fun ItemDetailsPath(path: String) {
    // Splitting keeps empty pieces, so "/home/docs" becomes ["", "home", "docs"]. A trailing slash
    // adds a trailing empty piece, and an empty path gives [""]. The raw list is kept for its size
    // and indices, while the mapped list supplies the displayed text.
    val segments = path.split("/").toMutableList()

    // Handle '/' at the start of the path
    val renamedSegments =
        segments.map {
            // An empty piece, such as the one before a leading slash, is shown as "/", so
            // "/home/docs" renders as "/ home docs" with separators. A double or trailing slash
            // also produces a "/" segment.
            if (it.isEmpty()) "/" else it
        }

    // The coroutine scope is needed because scrollBy is a suspend function and the draggable
    // callback is not.
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Dragging is turned into scrolling. The delta is negated so the content moves the other way
    // to the scroll offset, following the pointer, and horizontalScroll clamps the offset to the
    // row's overflow.
    Row(
        modifier =
            Modifier.horizontalScroll(scrollState)
                .draggable(
                    orientation = Orientation.Horizontal,
                    state =
                        rememberDraggableState { delta ->
                            coroutineScope.launch {
                                scrollState.scrollBy(-delta)
                            }
                        },
                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loops over the raw segments only for their indices. The text always comes from
        // renamedSegments, which has the same length because map keeps one entry per input.
        segments.forEachIndexed { index, _ ->
            Text(
                renamedSegments[index],
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Every segment but the last is followed by a right chevron. The last one gets a down
            // chevron tinted Transparent, so it stays invisible but still takes up its space.
            Image(
                painter =
                    if (index != segments.size - 1) {
                        MementoDrawables.chevronRight.asPainter()
                    } else {
                        MementoDrawables.chevronDown.asPainter()
                    },
                contentDescription =
                    if (index != segments.size - 1) {
                        MementoDrawables.chevronRight.description()
                    } else {
                        MementoDrawables.chevronDown.description()
                    },
                modifier =
                    Modifier
                        .padding(top = 4.dp),
                colorFilter =
                    ColorFilter.tint(
                        if (index != segments.size - 1) {
                            MementoColors.Shade600.composeColor()
                        } else {
                            Color.Transparent
                        },
                    ),
            )
        }
    }
}
