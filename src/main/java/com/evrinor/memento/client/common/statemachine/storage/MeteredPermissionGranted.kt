/*
 * Serializable FileTransferValidationAction variant for a metered grant, carrying a dontAskAgain
 * flag.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class MeteredPermissionGranted(
    val dontAskAgain: Boolean
) : FileTransferValidationAction()
