/*
 * Places an empty, full-size column in a grid column and records its window bounds in the shared
 * fileItemPositionMatrix under fileColumnIndex. On composition it stores a zero rectangle if that
 * column has no entry yet. It then reads the column's hovered-over-empty-space state once and
 * passes its value, with the column's root folder, to HoverAndDropDraggedItem. The zero entry
 * stays until the first layout pass reports real bounds.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.HoverAndDropDraggedItem
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.fileItemPositionMatrix
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * presentableRoot must wrap a MementoFolder. Any other item type makes the cast below throw
 * ClassCastException.
 */
@Composable
fun EmptySpaceInGrid(fileColumnIndex: Int, presentableRoot: PresentableFileItemNode) {

    /**
     * This assumes that only folders can be roots
     */
    val root = presentableRoot.mementoFileItem as MementoFolder



    // This step only seeds a missing entry. An entry that already exists, including real bounds
    // from an earlier layout, is left unchanged.
    if (fileItemPositionMatrix.emptySpaceInGridPositionExists(fileColumnIndex).not()) {
        fileItemPositionMatrix.setEmptySpaceInGridPosition(fileColumnIndex, Rect(0f, 0f, 0f, 0f))
    }

    // The remember has no key, so the state fetched for the first fileColumnIndex is kept for as
    // long as this call stays in composition.
    val state = remember {
        fileItemPositionMatrix.getHoveredOverGridEmptySpaceState(fileColumnIndex)
    }

    HoverAndDropDraggedItem(state.value, fileColumnIndex, root)

    // Keying the remember on fileColumnIndex means a new callback is made only when the column
    // changes. Otherwise, recomposition does not hand onGloballyPositioned a fresh lambda.
    Column(
        modifier = Modifier.fillMaxSize().onGloballyPositioned(remember(fileColumnIndex) {
            { layoutCoordinates: LayoutCoordinates ->
                val bounds = layoutCoordinates.boundsInWindow()
                // boundsInWindow gives window coordinates. They replace the zero seed and are
                // rewritten whenever the layout is repositioned.
                fileItemPositionMatrix.setEmptySpaceInGridPosition(fileColumnIndex, bounds)
            }
        })
    ) {



    }

}
