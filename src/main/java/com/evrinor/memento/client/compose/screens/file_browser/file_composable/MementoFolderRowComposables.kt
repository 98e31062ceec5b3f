/*
 * Draws a folder as one row for the tree view and the list view of the file browser. Both public
 * composables hand their arguments to MementoFolderRow; the tree form adds a depth-based start
 * padding and a chevron that sends UserOpenedFolder or UserClosedFolder through communicator().
 * The row enters its window bounds in fileItemPositionMatrix under its column and list index, and
 * reads that cell's hovered-over state so it can act as a drop target for dragged items. When it
 * leaves composition it clears that cell and its FileItemHorizontalWidth entry. While a transfer
 * blocks the folder (blockedTransferId set), its text and icon turn lighter, the chevron stops
 * responding and an open folder is closed.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_composable

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.UserClosedFolder
import com.evrinor.memento.client.common.statemachine.storage.UserOpenedFolder
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileItemHorizontalWidth
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.HoverAndDropDraggedItem
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.fileItemPositionMatrix
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.util.MeasureUnconstrainedViewWidth
import com.evrinor.memento.client.compose.screens.file_browser.util.indexesOfFirstOccurrence
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.ui.MementoColors

/**
 * Tree row of a folder, indented by its depth, with a chevron that opens or closes it.
 */
@Composable
fun MementoFolderTreeViewComposable(
    folder: PresentableFileItemNode,
    indentLevel: Int,
    desiredWidth: Dp,
    fileColumnIndex: Int,
    fileListIndex: Int,
    blockedTransferId: UInt?,
    highlightChars: String? = null,
) {
    val processAction = communicator()
    // Start padding grows by 24dp per level from 16dp: indentLevel 0 gives 16dp, and indentLevel 2
    // gives 16 + 48 = 64dp. The list view uses a fixed 24dp instead.
    MementoFolderRow(folder, 16.dp + (24 * indentLevel).dp, desiredWidth, fileColumnIndex, fileListIndex, blockedTransferId, highlightChars) {
        Image(
            painter = (if (folder.isOpen) MementoDrawables.chevronDown else MementoDrawables.chevronRight).asPainter(),
            contentDescription = (if (folder.isOpen) MementoDrawables.chevronDown else MementoDrawables.chevronRight).description(),
            modifier = Modifier.padding(end = 8.dp).clickable(enabled = blockedTransferId == null) {
                // The action is chosen from isOpen at click time, so each click toggles. With a
                // blocked transfer the click is disabled, and the effect in MementoFolderRow
                // closes the folder instead.
                processAction(if (folder.isOpen) UserClosedFolder(folder) else UserOpenedFolder(folder))
            },
            colorFilter = ColorFilter.tint(MementoColors.Shade600.composeColor())
        )
    }
}

/**
 * List row of a folder: opening it (double click, Enter) shows its content in the list view.
 */
@Composable
fun MementoFolderListViewComposable(
    mementoFolderPresentable: PresentableFileItemNode,
    desiredWidth: Dp,
    columnIndex: Int,
    rowIndex: Int,
    finalBlockedId: UInt?,
    fuzzySearchString: String? = null,
) = MementoFolderRow(mementoFolderPresentable, 24.dp, desiredWidth, columnIndex, rowIndex, finalBlockedId, fuzzySearchString) {}

/**
 * Shared body of both views: the leading content (the chevron, or nothing) comes before the folder
 * icon and the name, and the background shows hover or selection.
 */
@Composable
private fun MementoFolderRow(
    folder: PresentableFileItemNode,
    padding: Dp,
    desiredWidth: Dp,
    fileColumnIndex: Int,
    fileListIndex: Int,
    blockedTransferId: UInt?,
    highlightChars: String?,
    leading: @Composable () -> Unit,
) {
    val processAction = communicator()
    // Supplies the current selection, which is read below to choose the selected background.
    val fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }
    val interactionSource = remember { MutableInteractionSource() }
    // True while the pointer is over the row; hoverable below feeds this source.
    val hovered by interactionSource.collectIsHoveredAsState()
    // The node's item must be a MementoFolder, or the cast throws.
    val mementoFolder = folder.mementoFileItem as MementoFolder
    val storageId = mementoFolder.storageControllerId

    // DisposableEffect(true) runs once, so its onDispose would otherwise see the indexes of the
    // first composition. These track the latest indexes, so the cell removed is the one the row
    // last used.
    val currentColumnIndex by rememberUpdatedState(fileColumnIndex)
    val currentListIndex by rememberUpdatedState(fileListIndex)
    // On leaving composition the row drops its width entry and its matrix cell.
    DisposableEffect(true) {
        onDispose {
            FileItemHorizontalWidth.removeItemFromMap(storageId, mementoFolder)
            fileItemPositionMatrix.removeFromMatrix(currentColumnIndex, currentListIndex)
        }
    }
    // An open folder is closed once a transfer blocks it.
    LaunchedEffect(blockedTransferId) {
        // Keyed on blockedTransferId, so it reruns when a block begins or ends. Clearing the block
        // does not reopen the folder.
        if (blockedTransferId != null && folder.isOpen) {
            processAction(UserClosedFolder(folder))
        }
    }
    // A zero rectangle reserves the cell at first composition, before any layout.
    // onGloballyPositioned then overwrites it with the real window bounds whenever the row's
    // global position changes.
    if (!fileItemPositionMatrix.fileItemPositionExists(fileColumnIndex, fileListIndex)) {
        fileItemPositionMatrix.setFileItemPosition(fileColumnIndex, fileListIndex, Rect(0f, 0f, 0f, 0f))
    }
    // The hovered-over state is looked up again only when fileListIndex changes.
    val isCurrentDropTarget by remember(fileListIndex) {
        fileItemPositionMatrix.getHoveredOverState(fileColumnIndex, fileListIndex)
    }
    HoverAndDropDraggedItem(isCurrentDropTarget, fileColumnIndex, mementoFolder)

    // Shade500 marks a blocked folder; the same color also tints the folder icon.
    val textColor = if (blockedTransferId != null) MementoColors.Shade500.composeColor() else MementoColors.Shade700.composeColor()
    // A null selection counts as not selected.
    val selected = fileBrowserUiState.filesAndFoldersSelected?.contains(mementoFolder) == true
    Row(
        modifier = Modifier
            .onGloballyPositioned { fileItemPositionMatrix.setFileItemPosition(fileColumnIndex, fileListIndex, it.boundsInWindow()) }
            .hoverable(interactionSource)
            .width(desiredWidth)
            .height(40.dp)
            .background(if (hovered || selected) MementoColors.Shade300.composeColor() else Color.Transparent)
            .padding(start = padding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        leading()
        Image(
            painter = MementoDrawables.folderIcon.asPainter(),
            contentDescription = MementoDrawables.folderIcon.description(),
            modifier = Modifier.padding(end = 16.dp),
            colorFilter = ColorFilter.tint(textColor)
        )
        MeasureUnconstrainedViewWidth(storageId, mementoFolder, padding) {
            Text(text = mementoFolder.name)
        }
        // Characters of the fuzzy search are drawn in bold, matched case-insensitively.
        val highlightIndexes = highlightChars?.let { indexesOfFirstOccurrence(it.lowercase(), mementoFolder.name.lowercase()) } ?: emptyList()
        Text(
            buildAnnotatedString {
                // Each character is appended on its own, in bold when its index is in
                // highlightIndexes. With no search string the list is empty and the whole name is
                // plain.
                mementoFolder.name.forEachIndexed { index, char ->
                    if (highlightIndexes.contains(index)) {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(char) }
                    } else {
                        append(char)
                    }
                }
            },
            color = textColor,
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}
