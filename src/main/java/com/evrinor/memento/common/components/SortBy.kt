/*
 * Three sort orders, each mapped to a localized label from the file browser strings.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.localization.MementoStrings

enum class SortBy {
    BY_NAME,
    BY_MODIFICATION_DATE,
    SIZE;

    /**
     * The when covers every constant with no else branch, so a new constant needs a label here to
     * compile.
     */
    fun description(): String = when(this) {
        BY_NAME -> MementoStrings.mementoFileBrowserScreenStrings.name
        BY_MODIFICATION_DATE -> MementoStrings.mementoFileBrowserScreenStrings.lastTouched
        SIZE -> MementoStrings.mementoFileBrowserScreenStrings.size
    }
}
