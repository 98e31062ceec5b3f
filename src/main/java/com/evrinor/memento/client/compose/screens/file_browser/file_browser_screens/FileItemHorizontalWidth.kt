/*
 * Stores a Dp width for each file item, grouped by storage ID, and reports the widest item. The
 * inner maps are changed in place, so those changes do not replace the MutableState's value.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp

import com.evrinor.memento.common.model.files.MementoFileItem

object FileItemHorizontalWidth {

    val scrollWidth: MutableState<MutableMap<String, MutableMap<MementoFileItem, Dp>>> = mutableStateOf(mutableMapOf())

    /**
     * Returns null when the storage has no map or an empty one. On a tie, maxBy keeps the first
     * maximum in iteration order.
     */
    fun getItemWithMaxWidth(storageId: String): Pair<MementoFileItem, Dp>? {
        scrollWidth.value[storageId]?.let { storageEntry ->
            if (storageEntry.isEmpty()) {
                return null
            }
            return storageEntry.maxBy { it.value }.toPair()
        }
        return null
    }

    fun removeItemFromMap(storageId: String, keyToRemove: MementoFileItem) {
        scrollWidth.value[storageId]?.remove(keyToRemove)
    }


}
