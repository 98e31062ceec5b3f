/*
 * Carries a serializable progress snapshot for one transfer operation, as a file storage action,
 * giving files and bytes done against their totals.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.FileTransferStep
import kotlinx.serialization.Serializable

/**
 * The last two fields have defaults, so decoded input that lacks them gets false and
 * GETTING_DOWNLOAD_STREAM.
 */
@Serializable
data class TransferProgressUpdate(
    val operationId: UInt,
    val filesCopied: UInt,
    val totalFiles: UInt,
    val bytesCopied: ULong,
    val totalBytes: ULong,
    val percentageComplete: Double,
    val constructingFolderTree: Boolean = false,
    val step: FileTransferStep = FileTransferStep.GETTING_DOWNLOAD_STREAM
) : FileStorageAction()
