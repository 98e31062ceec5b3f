/*
 * Holds the serializable state of one folder copy: the source folder, destination parent and name,
 * size, file count, progress and pause flags, and per-file upload and download control maps. The
 * label passed to RemoteStorageOperationType is the folder name joined to stepDescription when
 * that is non-empty, otherwise to progressFiles; for example a folder "Photos" with empty
 * stepDescription and progressFiles "3/10" gives "Photos - 3/10". downloadControlMap and
 * transferFolderControl are @Transient, so after deserialization they come back as an empty map
 * and null. The overrides below expose this state as icons, strings, progress and pause flags.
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
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Describes state of copying folder operation
 */
@Serializable
data class CopyingFolderOperation(
    override val folder: MementoFolder, //Folder that is being copied (source of copy)
    override val destinationFolder: MementoFolder, //Parent folder into which copy is being placed
    override val destinationName: String, //Desired name of the copy
    val sizeInBytes: ULong? = null,
    val totalFiles: UInt? = null,
    val progressFiles: String,
    val progressPercentage: Double,
    val stepDescription: String = "",

    val uploadControlMap: Map<MementoFile, UploadControl> = mapOf(),
    @Transient
    val downloadControlMap: Map<MementoFile, SourceBytesTransferredAndControl> = mapOf(),
    val fileUploadList: Map<MementoFile, MementoFolder> = mapOf(),

    override val modificationsToApply: Set<ModifyDuringTransfer>,

    override val isTransferPausing: Boolean,
    override val isTransferPaused: Boolean,
    override val isUserInitiated: Boolean,

    @Transient
    val transferFolderControl: TransferFolderControl? = null,

    /**
     * Current state of data in the upload folder when upload operation is created
     */
    override val snapshotOfUploadFolderState: SnapshotOfUploadFolderState? = null,

    override val timeStarted: Instant = Clock.System.now(),
    ) : RemoteStorageOperationType(if (stepDescription.isNotEmpty()) "${folder.name} - $stepDescription" else "${folder.name} - $progressFiles"), BlocksItemsDuringTransfer, PausableDuringTransfer, FolderTransferOperation {
    override fun operationTypeDescription(): String = MementoStrings.mementoOperationStrings.copyOperationTypeDescription

    /**
     * The item is shown with the folder icon, while operationTypeIcon below marks the kind of
     * operation with the copy icon.
     */
    override fun descriptionIcon(): EvriNorDrawable {
        return MementoDrawables.folderIcon
    }

    override fun operationTypeIcon(): EvriNorDrawable {
        return MementoDrawables.copyIcon
    }

    /**
     * The percentage is truncated toward zero, so 99.9 reports 99 and 100 appears only once
     * progressPercentage reaches 100.0.
     */
    override fun currentProgress(): Int {
        return progressPercentage.toInt()
    }

    /**
     * The notification reuses the operation type string, so it carries neither the folder name nor
     * the progress.
     */
    override fun notificationContent(): String {
        return MementoStrings.mementoOperationStrings.copyOperationTypeDescription
    }

    /**
     * Returns null while sizeInBytes is unknown, which is its default.
     */
    override fun transferSize(): String? {
        return sizeInBytes?.let { getFormattedFileSize(it) }
    }

    /**
     * Returns true whatever the current state, including while paused.
     */
    override fun isCancellable(): Boolean {
        return true
    }

    override fun isPausable(): Boolean {
        return true
    }

    /**
     * Passes the constructor flag through unchanged; isTransferPausing and isTransferPaused are
     * separate values.
     */
    override fun isPaused(): Boolean {
        return isTransferPaused
    }

    override fun isPausing(): Boolean {
        return isTransferPausing
    }

    override fun isUserPaused(): Boolean {
        return isUserInitiated
    }

    /**
     * Returns the folder being copied, not destinationFolder.
     */
    override fun getSourceItem(): MementoFileItem {
        return folder
    }
}
