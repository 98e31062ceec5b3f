/*
 * Serializable FileStorageAction reporting a rename result, with the renamed MementoFileItem and
 * its operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import kotlinx.serialization.Serializable

@Serializable
data class RenameSuccess (
    val renamedItem: MementoFileItem,
    val operationId: UInt
    ) : FileStorageAction()
