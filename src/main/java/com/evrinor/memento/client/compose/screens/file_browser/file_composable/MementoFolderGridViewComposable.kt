/*
 * Draws one folder tile in the file browser grid: a folder icon, the folder name with optional
 * bold search matches, a shared badge, a hover or selection background and a drag-target border.
 * The tile writes its window bounds into the shared fileItemPositionMatrix under its column and
 * list index. It reads back a hovered-over state from that matrix to learn whether it is the
 * current drop target. While a drag runs over it, it records itself in the drag and UI state;
 * after the drag ends, it handles the drop once and decides whether a move was requested. On
 * disposal it removes its entries from the width map and the position matrix.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_composable

import androidx.compose.foundation.BasicTooltipBox
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberBasicTooltipState
import androidx.compose.material.Text
import androidx.compose.material3.TooltipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.UserClosedFolder
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.common.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileItemHorizontalWidth
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.fileItemPositionMatrix
import com.evrinor.memento.client.compose.screens.file_browser.util.indexesOfFirstOccurrence
import com.evrinor.memento.common.components.file_validation.checkIfAnySourceElementStaysInPlace
import com.evrinor.memento.common.components.file_validation.checkIfTargetIsDescendantOfSource
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.ui.MementoColors

/**
 * A non-null blockedTransferId closes the folder if it is open, dims the icon and text, and
 * suppresses the drag border. A non-null highlightChars shows the name with the matched characters
 * in bold.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MementoFolderGridViewComposable(
    folder: PresentableFileItemNode, 
    fileColumnIndex: Int, 
    fileListIndex:Int, 
    size: Dp = 128.dp, 
    blockedTransferId: UInt?, 
    highlightChars: String? = null,
    
    ) {
    val processAction = communicator()

    // Delegated provided state, so each assignment below writes a modified copy back to the shared
    // file browser UI state.
    var fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }

    var dragState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserDragStateExtractor() }
    val interactionSource = remember { MutableInteractionSource() }

    val hoveredState by interactionSource.collectIsHoveredAsState()

    // Assumes the node wraps a MementoFolder; any other item type makes this cast throw
    // ClassCastException.
    val folderContent = folder.mementoFileItem as MementoFolder
    val storageId = folderContent.storageControllerId
    // rememberUpdatedState lets the onDispose block below read the latest indexes instead of the
    // ones from the first composition, since that effect is started only once.
    val currentColumnIndex by rememberUpdatedState(fileColumnIndex)
    val currentListIndex by rememberUpdatedState(fileListIndex)


    // The constant key means the effect starts once when the tile enters composition, and its
    // cleanup runs only when the tile leaves.
    DisposableEffect(true) {
        onDispose {
            FileItemHorizontalWidth.removeItemFromMap(
                storageId,
                folderContent
            )
            fileItemPositionMatrix.removeFromMatrix(currentColumnIndex, currentListIndex)
        }
        
    }
    // Runs again each time blockedTransferId changes. When a transfer is blocked and the folder is
    // open, it sends UserClosedFolder.
    LaunchedEffect(blockedTransferId) {
        if (blockedTransferId != null) {
            if(folder.isOpen) {
                processAction(UserClosedFolder(folder))
                
                
            }
        }
    }

    // Placeholder position until the item is laid out
    if (!fileItemPositionMatrix.fileItemPositionExists(
            fileColumnIndex,
            fileListIndex
        )
    ) {
        // The entry is written only when none exists yet, so a position already recorded by
        // onGloballyPositioned is not reset to zero on recomposition.
        fileItemPositionMatrix.setFileItemPosition(fileColumnIndex, fileListIndex, Rect(0f, 0f, 0f, 0f))
    }
    
    // Keyed only on fileListIndex, so a change of fileColumnIndex alone keeps the state object
    // fetched earlier.
    val state = remember(fileListIndex) {
        fileItemPositionMatrix.getHoveredOverState(
            fileColumnIndex,
            fileListIndex
        )
    }
    
    // Reading through the delegate makes this composable recompose whenever the hovered-over flag
    // for this position changes.
    val currentDropTarget by state

    // While a drag is active and this tile is hovered, it records its column index and itself as
    // the target on every recomposition.
    if (currentDropTarget && dragState.isDragging) {
        fileBrowserUiState = fileBrowserUiState.copy(dragAndDropTargetFileColumnIndex = fileColumnIndex)
        dragState = dragState.copy(draggedTargetFolder = folderContent)
    } 
    // The drag has ended while this tile is still the target. The consumed flag is set first, so
    // later recompositions with the same state do not handle the drop again.
    if (currentDropTarget && !dragState.isDragging ) {
        if (!dragState.consumed) {
            dragState = dragState.copy(consumed = true)
            fileBrowserUiState = fileBrowserUiState.copy(dragAndDropTargetFileColumnIndex = null, destinationFolderForAction = folderContent)
            // A null selection counts as an empty set, so both checks below then run on no
            // sources.
            val sources = fileBrowserUiState.filesAndFoldersSelected?: emptySet()

            // The drop is rejected if the target lies inside one of the dragged sources, or if any
            // source would stay where it already is. For example, dragging folder A onto its own
            // subfolder A/B is rejected.
            val dropTargetValidationRejected = checkIfTargetIsDescendantOfSource(sources, folderContent)
                    || checkIfAnySourceElementStaysInPlace(sources, folderContent)
            if (dropTargetValidationRejected) {
                fileBrowserUiState =
                    fileBrowserUiState.copy(userRequestedDragAndDropMove = false)
                // Leaves right after marking the move as not requested, so the tooltip box and
                // tile below are not composed in this pass.
                return
            } else {
                fileBrowserUiState = fileBrowserUiState.copy(userRequestedDragAndDropMove = true)
            }
            
        }
    }

    val tooltipState = rememberBasicTooltipState()
    
    // Set to true only by the name text's overflow callbacks. Nothing in this function sets it
    // back to false.
    var showToolTip by remember { mutableStateOf(false) }
    // The tooltip shows the full folder name, but only after the name has been cut off by the
    // two-line limit.
    BasicTooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            if (showToolTip) {
                Column(
                    modifier = Modifier
                        .then(
                            Modifier
                                .background(
                                    color = EvriNorColors.Shade500.composeColor(),
                                    shape = ShapeUtil.roundedCornerShape
                                )
                        )
                ) {
                    Text(
                        text = folderContent.name,
                        modifier = Modifier.padding(8.dp)
                    )
                }
            }

        }, state = tooltipState
    ) {
        // The callback is remembered per index pair, so the modifier keeps the same lambda across
        // recompositions. It stores the tile's bounds in window coordinates.
        Box (modifier = Modifier.onGloballyPositioned(
            remember(fileColumnIndex, fileListIndex) { { coordinates: LayoutCoordinates ->
                fileItemPositionMatrix.setFileItemPosition(
                    fileColumnIndex,
                    fileListIndex,
                    coordinates.boundsInWindow()
                )
            }
            })) {
            // Hover takes precedence over selection, but both use the same shade. A tile that is
            // neither hovered nor selected stays transparent.
            val backgroundColor  = if (hoveredState) {
                composeColor(MementoColors.Shade300)
            } else {
                if (fileBrowserUiState.filesAndFoldersSelected?.contains(folderContent) == true) {
                    composeColor(MementoColors.Shade300)
                } else {
                    Color.Transparent
                }
            }
            // The border is drawn only when this folder is the current drag target, a drag is
            // active and no transfer is blocked.
            val borderColor = if (dragState.draggedTargetFolder == folderContent && dragState.isDragging && blockedTransferId == null) {
                EvriNorColors.Primary500.composeColor()
            } else {
                Color.Transparent
            }
            // The dimmed shade marks a blocked transfer. It also tints the folder icon below.
            val textColor = if (blockedTransferId == null) {
                composeColor(MementoColors.Shade700)
            } else {
                composeColor(MementoColors.Shade500)
            }
            // Padding comes before size, so the colored square is exactly size and sits 8dp below
            // the top of the Box.
            Column(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .size(size)
                    .background(
                        color = backgroundColor,
                        shape = ShapeUtil.roundedCornerShape
                    )
                    .border(
                        BorderStroke(
                            width = 2.dp,
                            color = borderColor

                        ),
                        shape = ShapeUtil.roundedCornerShape
                    ),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                
                // The icon area takes 66% of the tile height, and the name column fills what is
                // left.
                Column(modifier = Modifier.fillMaxHeight(0.66f), verticalArrangement = Arrangement.Center) {
                    Image(
                        painter = MementoDrawables.folderIcon.asPainter(),
                        MementoDrawables.folderIcon.description(),
                        modifier = Modifier.size(64.dp),
                        colorFilter= ColorFilter.tint(color = textColor)
                    )
                }
                Column(modifier = Modifier.fillMaxHeight()) {
                    highlightChars?.let {
                        // The match positions are computed on lowercased copies of the search text
                        // and the name. They are then compared with the character indexes of the
                        // original name.
                        val highlightIntArray =
                            indexesOfFirstOccurrence(it.lowercase(), folderContent.name.lowercase())
                        val formattedString = buildAnnotatedString {
                            // Each character whose index is among the match positions is wrapped
                            // in a bold span. Every other character is appended plain.
                            folderContent.name.forEachIndexed { index, c ->
                                if (highlightIntArray.contains(index)) {
                                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(c) }
                                } else {
                                    append(c)
                                }

                            }
                        }
                        //Search
                        Text(
                            color = textColor,
                            text =  formattedString,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(horizontal = 8.dp),
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp,
                            maxLines = 2,
                            onTextLayout = { textLayoutResult ->
                                val hasVisualOverflow = textLayoutResult.hasVisualOverflow
                                if (hasVisualOverflow) {
                                    // hasVisualOverflow is true when the name needs more than two
                                    // lines and is ellipsized. Only then is the tooltip enabled.
                                    showToolTip = true
                                }
                            }
                            
                        )
                    }?: run {
                        // Without search text, the plain name is shown with the same styling and
                        // the same overflow handling.
                        Text(
                            color = textColor,
                            text = folderContent.name,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(horizontal = 8.dp),
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp,
                            maxLines = 2,
                            onTextLayout = { textLayoutResult ->
                                val hasVisualOverflow = textLayoutResult.hasVisualOverflow
                                if (hasVisualOverflow) {
                                    showToolTip = true
                                }
                            }
                        )
                    }
                }
                
                
                
            }
            // The shared badge is drawn in the outer Box, so it overlays the top-start corner of
            // the tile, inset 16dp from the start and top.
            if (folderContent.isShared) {
                Image(painter = MementoDrawables.sharedResource.asPainter(), MementoDrawables.sharedResource.description(), modifier = Modifier.padding(start = 16.dp, top = 16.dp))
                
            } 
            
        }
    }
}
