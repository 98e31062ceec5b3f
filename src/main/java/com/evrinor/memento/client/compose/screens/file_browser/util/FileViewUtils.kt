/*
 * Maps each file view type (tree, list or grid) to its icon and localized label, returned as a
 * pair with the drawable first.
 */
package com.evrinor.memento.client.compose.screens.file_browser.util

import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.localization.MementoStrings

fun getDrawableAndName(fileViewType: FileViewType) : Pair<EvriNorDrawable, String> {
    // The when has no else branch, so a new FileViewType value needs its own case here before this
    // compiles.
    return when(fileViewType) {
        FileViewType.TREE -> {
            Pair(MementoDrawables.treeView, MementoStrings.mementoFileBrowserScreenStrings.treeView)
        }

        FileViewType.LIST -> {
            Pair(MementoDrawables.listView, MementoStrings.mementoFileBrowserScreenStrings.listView)
        }

        FileViewType.GRID -> {
            Pair(MementoDrawables.gridView, MementoStrings.mementoFileBrowserScreenStrings.gridView)
        }
    }
}
