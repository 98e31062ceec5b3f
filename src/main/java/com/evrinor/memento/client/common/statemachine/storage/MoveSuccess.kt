/*
 * Serializable storage action reporting a finished move, carrying the destination folder, the
 * moved file item and the operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder

import kotlinx.serialization.Serializable

@Serializable
data class MoveSuccess(
    val destinationFolder: MementoFolder,
    val sourceFileItem: MementoFileItem,
    val operationId: UInt
) : FileStorageAction()
