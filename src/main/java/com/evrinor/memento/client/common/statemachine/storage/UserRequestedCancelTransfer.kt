/*
 * Serializable file-storage action that names one transfer by an unsigned integer id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedCancelTransfer(
    val transferId: UInt
): FileStorageAction()
