/*
 * Serializable file-storage action reporting a successful folder creation, pairing its operationId
 * with the created MementoFolder.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

@Serializable
data class CreateFolderSuccess(val operationId: UInt, val createdFolder: MementoFolder) : FileStorageAction()
