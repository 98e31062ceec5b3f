/*
 * Records where each file item and each column's empty areas are drawn, and during a drag marks
 * which of them the pointer is over. Items are keyed by column and then by list index. Each column
 * has at most one plain empty space and one grid empty space. Callers register bounds through the
 * set methods, then pass pointer offsets to reportDragPosition, which updates the hover
 * MutableState of every tracker. The getters assume the slot was registered and throw otherwise,
 * so the exists checks must come first.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class FileItemPositionMatrix {

    /**
     * Maps a column index to a map from list index to tracker. The set and remove methods create
     * the inner maps on demand.
     */
    val matrix: MutableMap<Int, MutableMap<Int, FileItemPositionTracker>> = mutableMapOf()

    val emptySpaceMap: MutableMap<Int, FileItemPositionTracker> = mutableMapOf()

    val emptySpaceInGridMap: MutableMap<Int, FileItemPositionTracker> = mutableMapOf()

    /**
     * Holds the last offset passed to reportDragPosition, or null after clearDragPosition.
     */
    val currentDragPosition: MutableState<Offset?> = mutableStateOf(null)

    fun fileItemPositionExists(fileColumnIndex: Int, fileListIndex: Int): Boolean {
        return matrix[fileColumnIndex]?.get(fileListIndex) != null
    }

    fun emptySpacePositionExists(fileColumnIndex: Int): Boolean {
        return emptySpaceMap[fileColumnIndex] != null
    }

    fun emptySpaceInGridPositionExists(fileColumnIndex: Int): Boolean {
        return emptySpaceInGridMap[fileColumnIndex] != null
    }



    fun setFileItemPosition(
        fileColumnIndex: Int,
        fileListIndex: Int,
        position: Rect
    ) {
        // Copying keeps the existing hover MutableState, so composables that already hold it stay
        // connected. Only a new slot gets a fresh false flag.
        val column = matrix.getOrPut(fileColumnIndex) { mutableMapOf() }
        val itemInMatrix = column[fileListIndex]
        if (itemInMatrix != null) {
            column[fileListIndex] = itemInMatrix.copy(
                positionRectangle = position
            )
        } else {
            column[fileListIndex] = FileItemPositionTracker(
                fileColumnIndex,
                fileListIndex,
                position,
                mutableStateOf(false)
            )
        }
    }



    fun removeFromMatrix(fileColumnIndex: Int, fileListIndex: Int) {
        // getOrPut leaves an empty column map behind even when there was nothing to remove.
        val column = matrix.getOrPut(fileColumnIndex) { mutableMapOf() }
        if (column[fileListIndex] != null) {
            column.remove(fileListIndex)
        }
    }

    fun setEmptySpacePosition(
        fileColumnIndex: Int,
        position: Rect
    ) {
        val itemInMap = emptySpaceMap[fileColumnIndex]
        if (itemInMap != null) {
            emptySpaceMap[fileColumnIndex] = itemInMap.copy(
                positionRectangle = position
            )
        } else {
            // A list index of -1 marks this tracker as an empty space rather than a list position.
            emptySpaceMap[fileColumnIndex] = FileItemPositionTracker(
                fileColumnIndex,
                -1,
                position,
                mutableStateOf(false)
            )
        }
    }

    fun setEmptySpaceInGridPosition(
        fileColumnIndex: Int,
        position: Rect
    ) {
        val emptySpace = emptySpaceInGridMap[fileColumnIndex]
        if (emptySpace != null) {
            emptySpaceInGridMap[fileColumnIndex] = emptySpace.copy(
                positionRectangle = position
            )
        } else {
            emptySpaceInGridMap[fileColumnIndex] = FileItemPositionTracker(
                fileColumnIndex,
                -1,
                position,
                mutableStateOf(false)
            )
        }
    }

    fun getEmptySpaceAt(fileColumnIndex: Int): FileItemPositionTracker {
        // Throws NullPointerException if setEmptySpacePosition has not run for this column.
        return emptySpaceMap[fileColumnIndex]!!
    }

    fun getEmptyGridSpaceAt(fileColumnIndex: Int): FileItemPositionTracker {
        return emptySpaceInGridMap[fileColumnIndex]!!
    }

    private fun getItemAt(fileColumnIndex: Int, fileListIndex: Int): FileItemPositionTracker {
        // Both lookups use !!, so a missing column or a missing index throws.
        return matrix[fileColumnIndex]!![fileListIndex]!!
    }

    fun getPosition(fileColumnIndex: Int, fileListIndex: Int): Rect {
        return getItemAt(fileColumnIndex, fileListIndex).positionRectangle
    }

    fun getHoveredOverState(fileColumnIndex: Int, fileListIndex: Int): MutableState<Boolean> {
        return getItemAt(fileColumnIndex, fileListIndex).pointerHoveringOver
    }

    fun getHoveredOverEmptySpaceState(fileColumnIndex: Int): MutableState<Boolean> {
        return getEmptySpaceAt(fileColumnIndex).pointerHoveringOver
    }

    fun getHoveredOverGridEmptySpaceState(fileColumnIndex: Int): MutableState<Boolean> {
        return getEmptyGridSpaceAt(fileColumnIndex).pointerHoveringOver
    }

    fun reportDragPosition(position: Offset) {
        currentDragPosition.value = position

        // Rect.contains includes the left and top edges but excludes the right and bottom edges.
        // For bounds (0,0)-(100,50), offset (100,10) is outside and (0,49) is inside.
        matrix.entries.forEach { (_, value) ->
            value.entries.forEach { positionEntry ->
                positionEntry.value.pointerHoveringOver.value = positionEntry.value.positionRectangle.contains(position)
            }
        }

        emptySpaceMap.forEach { (_, value) ->
            value.pointerHoveringOver.value = value.positionRectangle.contains(position)
        }

        emptySpaceInGridMap.forEach { (_, value) ->
            value.pointerHoveringOver.value = value.positionRectangle.contains(position)
        }
    }

    fun clearDragPosition() {
        // Hover flags keep their last values; only the offset is reset.
        currentDragPosition.value = null
    }

    fun getDragPositionMutableState(): MutableState<Offset?> {
        return currentDragPosition
    }




}

/** The one matrix every file item and empty space of the file browser reports to. */
val fileItemPositionMatrix = FileItemPositionMatrix()
