/*
 * Represents moving one file into a destination folder, possibly under a new name, as a transfer
 * operation that can be paused and cancelled. Stored flags and progress values answer the status,
 * icon and text queries from the implemented interfaces. The live control handles are transient,
 * so they are null after deserialization, while the upload snapshot and start time are serialized.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.client.util.getFormattedFileSize
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.components.SnapshotOfUploadState
import com.evrinor.memento.common.components.SourceBytesTransferredAndControl
import com.evrinor.memento.common.components.UploadControl
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The base type gets the file's current name, not destinationName.
 */
@Serializable
internal data class MovingFileOperation(
    override val file: MementoFile,
    override val destinationFolder: MementoFolder,
    override val destinationName: String,
    val sizeInBytes: ULong,
    val progress: String,
    val progressPercentage: Double,
    override val modificationsToApply: Set<ModifyDuringTransfer>,
    override val isTransferPausing: Boolean,
    override val isTransferPaused: Boolean,
    override val isUserInitiated: Boolean,
    @Transient
    val sourceBytesTransferredAndControl: SourceBytesTransferredAndControl? = null,
    val uploadControl: UploadControl? = null,
    @Transient
    override val transferControl: TransferControl? = null,
    override val snapshotOfUploadState: SnapshotOfUploadState? = null,
    override val timeStarted: Instant = Clock.System.now(),
) : RemoteStorageOperationType(file.name), BlocksItemsDuringTransfer, PausableDuringTransfer, FileTransferOperation {
    /**
     * Returns true whatever the pause or progress state.
     */
    override fun isCancellable(): Boolean = true

    override fun isPaused(): Boolean = isTransferPaused

    override fun isPausing(): Boolean = isTransferPausing

    /**
     * Reports isUserInitiated as given, even when the transfer is not paused.
     */
    override fun isUserPaused(): Boolean = isUserInitiated

    override fun isPausable(): Boolean = true

    override fun getSourceItem(): MementoFileItem = file

    override fun operationTypeDescription(): String = MementoStrings.mementoOperationStrings.moveOperationTypeDescription

    override fun descriptionIcon(): EvriNorDrawable = MementoDrawables.fileIcon

    override fun operationTypeIcon(): EvriNorDrawable = MementoDrawables.move

    /**
     * Conversion truncates toward zero, so 99.9 gives 99 and 100 appears only at a full 100.0.
     */
    override fun currentProgress(): Int {
        return progressPercentage.toInt()
    }

    override fun notificationContent(): String {
        // Joins the move description and the file name with one space.
        return "${MementoStrings.mementoOperationStrings.moveOperationTypeDescription} ${file.name}"
    }

    override fun transferSize(): String {
        // Formats the raw byte count; the progress string is stored separately and not used here.
        return getFormattedFileSize(sizeInBytes)
    }
}
