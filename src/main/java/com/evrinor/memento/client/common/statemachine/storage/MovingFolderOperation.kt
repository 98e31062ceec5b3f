/*
 * Describes a move of a folder to a destination folder under a new name, as a serializable state
 * value with progress, pause flags and per-file upload and download control maps. Every field is a
 * val, so any change in progress or step needs a new instance. The display label passed to
 * RemoteStorageOperationType is fixed when the instance is built.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.client.util.getFormattedFileSize
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.components.SnapshotOfUploadFolderState
import com.evrinor.memento.common.components.SourceBytesTransferredAndControl
import com.evrinor.memento.common.components.UploadControl
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class MovingFolderOperation(
    override val folder: MementoFolder,
    override val destinationFolder: MementoFolder,
    override val destinationName: String,
    val sizeInBytes: ULong? = null,
    val totalFiles: UInt? = null,
    val progressFiles: String,
    val progressPercentage: Double,
    val stepDescription: String = "",
    val uploadControlMap: Map<MementoFile, UploadControl> = emptyMap(),
    @Transient
    val downloadControlMap: Map<MementoFile, SourceBytesTransferredAndControl> = emptyMap(),
    val fileUploadList: Map<MementoFile, MementoFolder> = emptyMap(),
    override val modificationsToApply: Set<ModifyDuringTransfer>,
    override val isTransferPausing: Boolean,
    override val isTransferPaused: Boolean,
    override val isUserInitiated: Boolean,
    @Transient
    val transferFolderControl: TransferFolderControl? = null,
    override val snapshotOfUploadFolderState: SnapshotOfUploadFolderState? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val startedTime: Instant = Clock.System.now()
) : RemoteStorageOperationType(if (stepDescription.isNotEmpty()) "${folder.name} - $stepDescription" else "${folder.name} - $progressFiles"), BlocksItemsDuringTransfer, PausableDuringTransfer, FolderTransferOperation {
    /**
     * startedTime defaults to the clock at construction but is serialized as ISO-8601, so a
     * decoded instance keeps its original start time.
     */
    override val timeStarted: Instant
        get() = startedTime

    override fun operationTypeDescription(): String {
        return MementoStrings.mementoOperationStrings.moveOperationTypeDescription
    }

    override fun descriptionIcon(): EvriNorDrawable {
        return MementoDrawables.folderIcon
    }

    override fun operationTypeIcon(): EvriNorDrawable {
        return MementoDrawables.move
    }

    /**
     * toInt truncates toward zero, so 99.9 percent reports 99 and never rounds up to 100.
     */
    override fun currentProgress(): Int = progressPercentage.toInt()

    override fun notificationContent(): String {
        return "${MementoStrings.mementoOperationStrings.moveOperationTypeDescription} ${folder.name}"
    }

    /**
     * Returns null while the total size is still unknown, otherwise the size formatted for
     * display.
     */
    override fun transferSize(): String? {
        return if (sizeInBytes != null) {
            getFormattedFileSize(sizeInBytes)
        } else {
            null
        }
    }

    override fun isCancellable(): Boolean = true

    override fun isPaused(): Boolean {
        return isTransferPaused
    }

    override fun isPausing(): Boolean {
        return isTransferPausing
    }

    /**
     * Reports isUserInitiated, which tells a user-requested pause apart from other pauses.
     */
    override fun isUserPaused(): Boolean {
        return isUserInitiated
    }

    override fun isPausable(): Boolean {
        return true
    }

    override fun getSourceItem(): MementoFileItem = folder
}
