/*
 * Represents one file copy to a remote destination folder as an immutable, serializable state
 * value and exposes it through the operation interfaces that describe, block, pause and report
 * transfers. Progress is stored twice: as preformatted text and as a percentage that
 * currentProgress truncates to an integer. The pause getters only read the stored flags, while
 * pause and resume defer to RemoteStorageOperationType, so a changed flag needs a new copied
 * instance.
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
 * The two Transient fields are left out of serialization and come back as null after decoding. The
 * file name is passed to the RemoteStorageOperationType constructor. timeStarted takes the moment
 * of construction when no value is given.
 */
@Serializable
data class CopyingFileOperation(
    override val file: MementoFile,
    override val destinationFolder: MementoFolder,
    override val destinationName: String,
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
) : RemoteStorageOperationType(file.name),
    BlocksItemsDuringTransfer,
    PausableDuringTransfer,
    FileTransferOperation {
    override fun operationTypeDescription(): String {
        return MementoStrings.mementoOperationStrings.copyOperationTypeDescription
    }

    override fun operationTypeIcon(): EvriNorDrawable {
        return MementoDrawables.copyIcon
    }

    override fun descriptionIcon(): EvriNorDrawable {
        return MementoDrawables.fileIcon
    }

    override fun currentProgress(): Int {
        // Truncates toward zero, so 99.9 gives 99, and 100 is reported only once the percentage
        // reaches it exactly.
        return progressPercentage.toInt()
    }

    override fun transferSize(): String {
        return getFormattedFileSize(file.size)
    }

    override fun notificationContent(): String {
        // Joins the copy type description and the file name with a single space.
        return "${MementoStrings.mementoOperationStrings.copyOperationTypeDescription} ${file.name}"
    }

    override fun isCancellable(): Boolean {
        return true
    }

    override fun getSourceItem(): MementoFileItem {
        return file
    }

    override fun pause() {
        // The qualified super call selects the RemoteStorageOperationType implementation among the
        // supertypes.
        super<RemoteStorageOperationType>.pause()
    }

    override fun resume() {
        super<RemoteStorageOperationType>.resume()
    }

    override fun isPaused(): Boolean {
        return isTransferPaused
    }

    override fun isPausing(): Boolean {
        return isTransferPausing
    }

    override fun isUserPaused(): Boolean {
        // Returns isUserInitiated whatever the paused or pausing flags are.
        return isUserInitiated
    }

    override fun isPausable(): Boolean {
        return  true
    }
}
