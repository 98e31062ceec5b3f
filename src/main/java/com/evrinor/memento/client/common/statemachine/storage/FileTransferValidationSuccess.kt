/*
 * Holds a serializable record of a validated file transfer: the kind of operation, the source
 * items, the target folder, and optional modification rules and metered-network flags that default
 * to empty and false.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFileItemSerializer
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import kotlinx.serialization.Serializable

/**
 * Each source item is encoded with MementoFileItemSerializer through the annotation on the set's
 * element type, and the defaulted fields may be left out of decoded input.
 */
@Serializable
data class FileTransferValidationSuccess(
    val operationId: UInt?,
    val transferOperation: TransferOperationType,
    val sourceSet: Set<
            @Serializable(MementoFileItemSerializer::class)
            MementoFileItem
            >,
    val target: MementoFolder,
    val modificationDuringTransfer: Set<ModifyDuringTransfer> = setOf(),
    val meteredAlwaysDenied: Boolean = false,
    val meteredAlwaysPermitted: Boolean = false
): FileTransferValidationAction()
