/*
 * Turns hovering and releasing a drag over a folder into file-browser state. While the drag is in
 * progress over this target, it records the column index and the folder as the drag's current
 * target. Once dragging stops over it, it marks the drop consumed, clears the highlighted column,
 * sets the folder as the action destination and flags whether a move was requested.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.common.components.file_validation.checkIfAnySourceElementStaysInPlace
import com.evrinor.memento.common.components.file_validation.checkIfTargetIsDescendantOfSource
import com.evrinor.memento.common.model.files.MementoFolder

@Composable
fun HoverAndDropDraggedItem(
    isCurrentDropTarget: Boolean,
    fileColumnIndex: Int,
    target: MementoFolder
) {
    val communicator = communicator()
    var fileBrowserUiState by rememberProvidedState {
        FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    }
    var dragState by rememberProvidedState {
        FileBrowserLocalProviders.fileBrowserDragStateExtractor()
    }


    if (isCurrentDropTarget && dragState.isDragging) {
        fileBrowserUiState = fileBrowserUiState.copy(
            dragAndDropTargetFileColumnIndex = fileColumnIndex,
        )
        dragState = dragState.copy(
            draggedTargetFolder = target,
        )
    }
    // The consumed flag makes the drop handled once, so later recompositions with the same drag
    // state skip this block.
    if (isCurrentDropTarget && !dragState.isDragging && !dragState.consumed) {
        dragState = dragState.copy(
            consumed = true,
        )
        fileBrowserUiState = fileBrowserUiState.copy(
            dragAndDropTargetFileColumnIndex = null,
            destinationFolderForAction = target,
        )
        val dragSourceFilesAndFolders = fileBrowserUiState.filesAndFoldersSelected ?: setOf()
        // A drop into a folder inside the dragged selection, or one where any selected element
        // would stay where it is, is recorded as a refused move rather than a requested one.
        if (checkIfTargetIsDescendantOfSource(dragSourceFilesAndFolders, target)
            ||
            checkIfAnySourceElementStaysInPlace(dragSourceFilesAndFolders, target)
        ) {
            fileBrowserUiState = fileBrowserUiState.copy(
                userRequestedDragAndDropMove = false
            )
            return
        }
        fileBrowserUiState = fileBrowserUiState.copy(
            userRequestedDragAndDropMove = true
        )
    }
}
