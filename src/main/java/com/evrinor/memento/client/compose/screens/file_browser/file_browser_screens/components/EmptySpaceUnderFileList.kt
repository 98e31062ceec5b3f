/*
 * Fills the blank area under a file column's list, stores its window bounds per column index in
 * the shared fileItemPositionMatrix, and passes that column's hover state and folder to
 * HoverAndDropDraggedItem so the blank area can act as a drop target.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.HoverAndDropDraggedItem
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.fileItemPositionMatrix
import com.evrinor.memento.common.model.files.MementoFolder

@Composable
fun EmptySpaceUnderFileList(fileColumnIndex: Int, presentableRoot: PresentableFileItemNode) {
    // The node must wrap a MementoFolder, otherwise this cast throws.
    val root = presentableRoot.mementoFileItem as MementoFolder
    // Seeds a zero-size rect until the first layout pass reports real bounds.
    if (fileItemPositionMatrix.emptySpacePositionExists(fileColumnIndex).not()) {
        fileItemPositionMatrix.setEmptySpacePosition(fileColumnIndex, Rect(0f, 0f, 0f, 0f))
    }
    // Unkeyed remember keeps the state fetched for the first fileColumnIndex.
    val isCurrentDropTarget by remember {
        fileItemPositionMatrix.getHoveredOverEmptySpaceState(fileColumnIndex)
    }
    HoverAndDropDraggedItem(isCurrentDropTarget = isCurrentDropTarget, fileColumnIndex, root)
    // Records the bounds of the empty area so dragged items can be dropped onto it
    Column(
        modifier = Modifier.fillMaxSize().onGloballyPositioned {
            // Runs again after each reposition.
            val positionInWindow = it.boundsInWindow()
            fileItemPositionMatrix.setEmptySpacePosition(fileColumnIndex, positionInWindow)
        }
    ) {
    }
}
