/*
 * Draws one file row in the file browser: an icon, the name (optionally with bold characters) and
 * a shared marker. The row also takes part in drag and drop through the shared
 * fileItemPositionMatrix. Each row writes its window bounds under its column and list index, and
 * reads a hovered-over flag from the same slot. While a drag is running and the flag is set, the
 * row reports its parent folder as the drop target. When the drag ends, the row checks the drop
 * and sets whether a move is requested. On leaving composition, the row removes its entries from
 * fileItemPositionMatrix and FileItemHorizontalWidth.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_composable

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.common.util.FileExtensionToDrawable
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileItemHorizontalWidth
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.fileItemPositionMatrix
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.util.MeasureUnconstrainedViewWidth
import com.evrinor.memento.client.compose.screens.file_browser.util.indexesOfFirstOccurrence
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.file_validation.checkIfAnySourceElementStaysInPlace
import com.evrinor.memento.common.components.file_validation.checkIfTargetIsDescendantOfSource
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.ui.MementoColors

import kotlin.UInt

/**
 * desiredWidth fixes the row width. A non-null blockedTransferId dims both the icon and the name
 * to Shade500 instead of Shade700. A non-null highlightChars switches the name to a text that
 * bolds the matching characters.
 */
@Composable
fun MementoFileComposable(
    file: PresentableFileItemNode,
    viewType: FileViewType,
    indentLevel: Int = 0,
    desiredWidth: Dp,
    fileColumnIndex: Int,
    fileListIndex: Int,
    blockedTransferId: UInt?,
    highlightChars: String? = null
) {
    // The node must hold a MementoFile; any other item makes this cast throw before anything is
    // drawn.
    val fileDrawable = FileExtensionToDrawable.getFileDrawable(file.mementoFileItem as MementoFile)
    // These are delegated vars, so each assignment of a copied state below goes through the
    // delegate's setValue rather than changing a local.
    var fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }
    var dragState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserDragStateExtractor() }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()

    val mementoFile = file.mementoFileItem as MementoFile
    val storageUuid = mementoFile.storageControllerId
    // The padding is remembered with no keys, so it is computed once per entry into composition.
    // For example, TREE at indentLevel 2 gives 40 + 24 * 2 = 88dp, while GRID and LIST always give
    // 24dp.
    val padding = remember {
        when (viewType) {
            FileViewType.GRID, FileViewType.LIST -> 24.dp
            FileViewType.TREE -> 40.dp + (24 * indentLevel).dp
        }
    }

    // The non-null assertion requires every file node to have a parent. That parent folder, not
    // the file, is what a drop onto this row targets.
    val parentFolder = file.parent!!.mementoFileItem as MementoFolder

    // rememberUpdatedState lets the onDispose block below remove the current column and list slot,
    // not the indexes captured when the effect first ran.
    val currentColumnIndex by rememberUpdatedState(fileColumnIndex)
    val currentListIndex by rememberUpdatedState(fileListIndex)
    // The constant key means the effect starts once per entry into composition. Its cleanup runs
    // only when the row leaves composition.
    DisposableEffect(true) {
        onDispose {
            FileItemHorizontalWidth.removeItemFromMap(storageUuid, mementoFile)
            fileItemPositionMatrix.removeFromMatrix(currentColumnIndex, currentListIndex)
        }
    }
    // An empty Rect is seeded so the slot exists before the first layout; onGloballyPositioned
    // overwrites it later.
    if (!fileItemPositionMatrix.fileItemPositionExists(fileColumnIndex, fileListIndex)) {
        fileItemPositionMatrix.setFileItemPosition(fileColumnIndex, fileListIndex, Rect(0f, 0f, 0f, 0f))
    }
    // The hovered-over state is fetched again only when fileListIndex changes; a change of
    // fileColumnIndex alone keeps the old state object.
    val isCurrentDropTarget by remember(fileListIndex) {
        fileItemPositionMatrix.getHoveredOverState(fileColumnIndex, fileListIndex)
    }
    // This runs on every recomposition while the drag hovers here, marking this column and the
    // parent folder as the current target.
    if (isCurrentDropTarget && dragState.isDragging) {
        fileBrowserUiState = fileBrowserUiState.copy(dragAndDropTargetFileColumnIndex = fileColumnIndex)
        dragState = dragState.copy(draggedTargetFolder = parentFolder)
    }
    // Setting consumed first means later recompositions skip this branch, so a single drop is
    // handled once. destinationFolderForAction is set before the checks, so it holds the parent
    // folder even when the drop is rejected.
    if(isCurrentDropTarget && !dragState.isDragging && !dragState.consumed) {
        dragState = dragState.copy(consumed = true)
        fileBrowserUiState = fileBrowserUiState.copy(dragAndDropTargetFileColumnIndex = null, destinationFolderForAction = parentFolder)
        val draggedFiles = fileBrowserUiState.filesAndFoldersSelected ?: emptySet()
        // Dropping into the dragged items' own subtree or their current folder is not allowed
        if (
            checkIfTargetIsDescendantOfSource(draggedFiles, parentFolder)
            ||
            checkIfAnySourceElementStaysInPlace(draggedFiles, parentFolder)
        ) {
            // A rejected drop never opens the move dialog.
            fileBrowserUiState = fileBrowserUiState.copy(userRequestedDragAndDropMove = false)
            // The return leaves the composable early, so the row emits no UI in this composition.
            return
        }
        // The move flag is set to true only after both checks pass.
        fileBrowserUiState = fileBrowserUiState.copy(userRequestedDragAndDropMove = true)
    }

    val selected = fileBrowserUiState.filesAndFoldersSelected
    // A hovered row and a selected row get the same Shade300 surface. A null selection set counts
    // as nothing selected, which gives a transparent surface.
    val surfaceColor = if (!hovered) {
        if (selected?.contains(mementoFile) == true) {
            MementoColors.Shade300.composeColor()
        } else {
            Color.Transparent
        }
    } else {
        MementoColors.Shade300.composeColor()
    }
    Box(
        modifier = Modifier
            .onGloballyPositioned {
                // The bounds are in window coordinates and are rewritten after every layout. They
                // replace the empty Rect seeded above.
                fileItemPositionMatrix.setFileItemPosition(fileColumnIndex, fileListIndex, it.boundsInWindow())
            }
    ) {
        Row(
            modifier = Modifier
                .width(desiredWidth)
                .height(40.dp)
                .background(surfaceColor),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only this inner row carries the start padding, so the tree indent shifts the icon
            // and text but not the background.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = padding),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Image(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(end = 16.dp),
                    contentDescription = fileDrawable.description(),
                    painter = fileDrawable.asPainter(),
                    colorFilter = ColorFilter.tint(if (blockedTransferId != null) MementoColors.Shade500.composeColor() else MementoColors.Shade700.composeColor())
                )
                Row(
                    modifier = Modifier
                        .padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name is given to MeasureUnconstrainedViewWidth under the storage id and
                    // file, along with the row padding. FileItemHorizontalWidth drops that same
                    // key when the row is disposed.
                    MeasureUnconstrainedViewWidth(storageUuid, mementoFile, padding) {
                        Text(text = mementoFile.name)
                    }
                    if (highlightChars != null) {
                        // Both strings are lowercased first, so the match ignores case.
                        val highlightIndexes = indexesOfFirstOccurrence(highlightChars.lowercase(), mementoFile.name.lowercase())
                        Text(
                            buildAnnotatedString {
                                // Each character of the original name is appended once. Characters
                                // whose index is in highlightIndexes go inside a bold span, so the
                                // shown text still equals the name.
                                mementoFile.name.forEachIndexed { index, char ->
                                    if (highlightIndexes.contains(index)) {
                                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                                            append(char)
                                        }
                                    } else {
                                        append(char)
                                    }
                                }
                            },
                            color = if (blockedTransferId != null){
                                MementoColors.Shade500.composeColor()
                            } else {
                                MementoColors.Shade700.composeColor()
                            },

                            fontSize = 14.sp,
                            maxLines = 1,
                        )
                    } else {
                        // Without highlightChars, the plain name is shown with the same colour,
                        // size and single-line limit.
                        Text(
                            text = mementoFile.name,
                            color = if (blockedTransferId != null){
                                MementoColors.Shade500.composeColor()
                            } else {
                                MementoColors.Shade700.composeColor()
                            },
                            fontSize = 14.sp,
                            maxLines = 1,
                        )
                    }


                    // The shared marker comes after the name text and only appears for files
                    // flagged as shared.
                    if (mementoFile.isShared) {
                        Image(
                            modifier = Modifier
                                .align(Alignment.CenterVertically)
                                .padding(start = 16.dp),
                            painter = MementoDrawables.sharedResource.asPainter(),
                            contentDescription = MementoDrawables.sharedResource.description()
                        )
                    }
                }
            }
        }
    }
}
