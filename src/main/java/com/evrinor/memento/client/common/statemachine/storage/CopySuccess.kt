/*
 * Serializable FileStorageAction subtype that pairs an operation id with a destination
 * MementoFolder.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

@Serializable
data class CopySuccess(
    val destinationFolder: MementoFolder,
    val operationId: UInt
): FileStorageAction()
