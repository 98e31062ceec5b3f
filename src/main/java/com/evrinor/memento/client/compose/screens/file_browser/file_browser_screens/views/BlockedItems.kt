package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.memento.client.common.statemachine.storage.FileTransferOperation
import com.evrinor.memento.client.common.statemachine.storage.FileTransferVerificationOperation
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileItemHorizontalWidth
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.utils.collections.Quadruple

/**
 * The items a running operation holds: files being transferred (operation id, target folder, name,
 * file) and items whose transfer is being validated (operation id, item).
 */
internal class BlockedItems(
    val toBlock: List<Quadruple<UInt, MementoFolder, String, MementoFileItem>>,
    val beingValidated: List<Pair<UInt, MementoFileItem>>,
) {
    /** The transfer into the node's folder under its name, or of the node, before a validation. */
    fun blockingId(node: PresentableFileItemNode): UInt? = toBlock.firstOrNull {
        it.second == node.mementoFileItem.parent && it.third == node.mementoFileItem.name || it.fourth == node.mementoFileItem
    }?.first ?: beingValidated.firstOrNull { it.second == node.mementoFileItem }?.first
}

internal fun blockedItems(state: UserFileStorageState): BlockedItems {
    val running = state.operations.runningOperationsMap
    return BlockedItems(
        running.mapNotNull { (id, operation) ->
            (operation as? FileTransferOperation)?.let { Quadruple(id, it.destinationFolder, it.file.name, it.file as MementoFileItem) }
        },
        running.flatMap { (id, operation) ->
            (operation as? FileTransferVerificationOperation)?.sourceSet?.map { id to it } ?: emptyList()
        }
    )
}

/** The width of the storage's widest item as last measured, 0 before any. */
internal fun maxItemWidthOf(storageId: String): Dp = FileItemHorizontalWidth.getItemWithMaxWidth(storageId)?.second ?: 0.dp
