/*
 * Serializable FileStorageAction holding a failed rename's operation id and name.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class RenameFailure private constructor(val operationId: UInt, val name: String) : FileStorageAction() {

}
