package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

/**
 * 🚫 Permission Denied
 */
@Serializable
data class MeteredPermissionDenied(
    val dontAskAgain: Boolean
) : FileTransferValidationAction()
