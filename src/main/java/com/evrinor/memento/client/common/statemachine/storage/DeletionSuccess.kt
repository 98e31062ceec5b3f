/*
 * Serializable FileStorageAction reporting that one file item was deleted, tagged with its
 * operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem

import kotlinx.serialization.Serializable

@Serializable
data class DeletionSuccess(
    val operationId: UInt,
    val deletedItem: MementoFileItem
) : FileStorageAction()
