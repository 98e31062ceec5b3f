/*
 * Serializable file-storage action reporting a failed folder creation, carrying the folder name,
 * its operationId and a reason that may be null.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class CreateFolderFailure(
    val failedFolderName: String,
    val operationId: UInt,
    val reason: String?,
) : FileStorageAction()
