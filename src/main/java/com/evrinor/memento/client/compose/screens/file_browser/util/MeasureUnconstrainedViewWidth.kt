/*
 * Measures a composable's full unconstrained width without showing it. It stores that width, plus
 * the given indent and lastTouchedWidth, in FileItemHorizontalWidth.scrollWidth under the storage
 * id and file item. The content is subcomposed and measured with empty Constraints, and the layout
 * itself takes zero size and places nothing.
 */
package com.evrinor.memento.client.compose.screens.file_browser.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileItemHorizontalWidth
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components.lastTouchedWidth
import com.evrinor.memento.common.model.files.MementoFileItem

@Composable
fun MeasureUnconstrainedViewWidth(
    storageId: String,
    mementoFileItem: MementoFileItem,
    additionalIndent: Dp,
    measuredView: @Composable () -> Unit,
) {
    SubcomposeLayout { constrains ->
        // Subcompose the composable with unbounded constraints to measure its full width

        val placeable = subcompose("measuredView") {
            measuredView()
        }[0].measure(Constraints())

        // Creates the map for this storage id on first use, so the write below has a map to store
        // into.
        if (FileItemHorizontalWidth.scrollWidth.value[storageId] == null) {
            FileItemHorizontalWidth.scrollWidth.value[storageId] = mutableMapOf<MementoFileItem, Dp>()
        }
        FileItemHorizontalWidth.scrollWidth.value[storageId]?.let {
            it[mementoFileItem] = placeable.width.toDp() + additionalIndent + lastTouchedWidth
        }



        layout(0, 0) {
        }
    }
}
