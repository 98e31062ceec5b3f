/*
 * Serializable storage action carrying only the id of a paused move operation.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class MovePaused(
    val operationId: UInt
) : FileStorageAction()
