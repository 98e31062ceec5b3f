/*
 * Serializable FileStorageAction subtype whose only payload is an operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class CopyPaused(
    val operationId: UInt
): FileStorageAction()
