/*
 * Serializable file-storage action carrying an unsigned operationId that identifies one operation.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserSawRenameProblems(val operationId: UInt) : FileStorageAction()
