/*
 * Serializable action reporting a copy failure's reason for the given operationId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class CopyFailure(
    val reason: String,
    val operationId: UInt,
) : FileStorageAction()
