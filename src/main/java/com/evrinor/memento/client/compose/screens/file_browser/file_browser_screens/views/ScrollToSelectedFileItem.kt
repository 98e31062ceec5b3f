/*
 * Handles a scroll request for a selected file item. The request is marked consumed, and the list
 * scrolls to the matched index. An index of -1 means no match: in DEV this throws, otherwise it
 * only logs.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.evrinor.common.client.compose.util.composeLogger
import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.memento.client.common.statemachine.storage.ConsumableScrollRequest
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode

internal suspend fun scrollToSelectedFileItem(
    scrollConsumedLambda: (ULong) -> Unit,
    scrollRequest: ConsumableScrollRequest,
    index: Int,
    presentableItem: PresentableFileItemNode,
    fileLazyColumnState: LazyListState,
    lastSelectedIndex: MutableState<Int>
) {
    // The request is consumed before the index check, so a missing item still clears it.
    scrollConsumedLambda(scrollRequest.requestId)
    if (index == -1) {
        composeLogger.debug("Couldn't find file ${presentableItem.mementoFileItem}")
        if (selectedEnvironment == DeploymentEnvironment.DEV) {
            // Only DEV throws; other environments fall through with just the debug log.
            throw RuntimeException("Couldn't match file in shown lists ${presentableItem.mementoFileItem}")
        }
    } else {
        composeLogger.debug("Scrolling to $index")
        // The second argument places the item five pixels past its top edge.
        fileLazyColumnState.scrollToItem(index, 5)
    }
    // When the item is not found outside DEV, -1 is stored here.
    lastSelectedIndex.value = index
}
