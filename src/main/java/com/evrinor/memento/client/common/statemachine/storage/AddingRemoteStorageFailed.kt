/*
 * Serializable action reporting that adding a remote storage failed, carrying the reason text and
 * the operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class AddingRemoteStorageFailed(
    val reason: String,
    val operationId: UInt
) : AddStorageAction()
