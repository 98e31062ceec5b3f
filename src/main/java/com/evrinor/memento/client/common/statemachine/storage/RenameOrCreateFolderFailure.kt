/*
 * Holds an operation id, a name and a list of FileOperationProblem entries as a FileStorageAction
 * that kotlinx.serialization can encode and decode.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import kotlinx.serialization.Serializable

@Serializable
data class RenameOrCreateFolderFailure (val operationId: UInt,
                                        val name: String,
                                        val problem: List<FileOperationProblem>) : FileStorageAction()
