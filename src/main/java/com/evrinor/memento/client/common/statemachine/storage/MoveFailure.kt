/*
 * Serializable FileStorageAction variant carrying a text reason and an unsigned operationId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class MoveFailure(
    val reason: String,
    val operationId: UInt
) : FileStorageAction()
