package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.utils.collections.Quadruple
import kotlin.UInt

internal class FileItemGridItemContent(
    private val items: List<PresentableFileItemNode>,
    private val fileItemsToBlock: List<Quadruple<UInt, Any?, Any?, Any?>>,
    private val fileItemsBeingValidated: List<Pair<UInt, Any?>>,
    private val columnIndex: Int,
    private val fuzzySearchString: MutableState<String?>
) {

    @Composable
    operator fun invoke(lazyGridItemScope: LazyGridItemScope, itemIndex: Int) {
        // itemIndex must be a valid index into items, otherwise this throws.
        val item = items[itemIndex]
        // A pending transfer block takes precedence over a running validation
        val blockedByJobToValidateId: UInt? = fileItemsToBlock.firstOrNull {
            // && binds tighter than ||, so a block matches on parent plus name, or on the whole
            // item. firstOrNull gives null only for no match, which falls through to the
            // validation lookup.
            it.second == item.mementoFileItem.parent && it.third == item.mementoFileItem.name || it.fourth == item.mementoFileItem
        }?.first ?: fileItemsBeingValidated.firstOrNull { it.second == item.mementoFileItem }?.first
        BoxWithConstraints(
            modifier = Modifier,
            contentAlignment = Alignment.Center
        ) {
            FileItemGridItemDetails(
                item,
                columnIndex,
                itemIndex,
                blockedByJobToValidateId,
                fuzzySearchString
            )
        }
    }
}
