/*
 * Carries a file transfer validation request: the operation type, the source items, the target
 * folder and three metered-network flags, all false unless set.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFileItemSerializer
import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

/**
 * Source items use MementoFileItemSerializer. storageIds is built at construction, so two sources
 * on controller A and a target on controller B give {A, B}.
 */
@Serializable
data class RequestFileTransferValidation(
    val transferOperation: TransferOperationType,
    val sourceSet: Set<@Serializable(with = MementoFileItemSerializer::class) MementoFileItem>,
    val target: MementoFolder,
    val meteredPermitted: Boolean = false,
    val meteredAlwaysPermitted: Boolean = false,
    val meteredAlwaysDenied: Boolean = false,
) : FileTransferValidationAction(), HasMultipleStorageIds {
    // Storage controllers of every source item plus the one holding the target
    override val storageIds: Set<String> =
        (sourceSet.map { it.storageControllerId } + target.storageControllerId).toSet()
}
