/*
 * Models a pending remote deletion of a file or folder as a serializable operation. The name goes
 * to the RemoteStorageOperationType constructor, and the overrides supply the operation's text and
 * icons, where only the item icon depends on isFolder.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.localization.MementoStrings
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * timeStarted defaults to the construction time and is stored as an ISO-8601 string.
 */
@Serializable
class DeletingFileItemOperation(
    val fileName: String,
    val isFolder: Boolean,
    @Serializable(with = InstantIso8601Serializer::class)
    override val timeStarted: Instant = Clock.System.now(),
) : RemoteStorageOperationType(
    fileName
) {
    override fun operationTypeDescription(): String = MementoStrings.mementoOperationStrings.deleteOperationTypeDescription

    /**
     * A folder shows the folder icon and anything else the file icon, while operationTypeIcon
     * returns the same delete icon for both.
     */
    override fun descriptionIcon(): EvriNorDrawable = if (isFolder) {
        MementoDrawables.folderIcon
    } else {
        MementoDrawables.fileIcon
    }

    override fun operationTypeIcon(): EvriNorDrawable = MementoDrawables.deleteIcon

    override fun notificationContent(): String = MementoStrings.mementoOperationStrings.deleteOperationTypeDescription + " $fileName"
}
