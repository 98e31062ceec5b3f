/*
 * Serializable FileStorageAction reporting that deleting one file item failed, with the operation
 * id and a reason.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem

import kotlinx.serialization.Serializable

@Serializable
data class DeletionFailure(
    val operationId: UInt,
    val fileDeletionAttempt: MementoFileItem,
    val reason: String,
) : FileStorageAction()
