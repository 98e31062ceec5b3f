/*
 * Holds one slot's column, list index, on-screen bounds and hover flag; empty-space slots use -1
 * as the list index.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

data class FileItemPositionTracker(
    val column: Int,
    val listIndex: Int,
    val positionRectangle: Rect,
    val pointerHoveringOver: MutableState<Boolean>
)
