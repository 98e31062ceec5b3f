/*
 * Models the rename of one file or folder as a serializable remote-storage operation, handing the
 * base type a localized status line built from the old and new names.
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
 * timeStarted defaults to the clock reading taken when the object is built and is serialized as an
 * ISO-8601 string.
 */
@Serializable
class RenamingFileItemOperation(
    val oldName: String,
    val newName: String,
    val isFolder: Boolean,
    @Serializable(with = InstantIso8601Serializer::class) override val timeStarted: Instant = Clock.System.now(),
): RemoteStorageOperationType(
    MementoStrings.mementoUserStorageSubMachineStrings.renamingFileItem(oldName, newName)
) {
    override fun operationTypeDescription(): String = MementoStrings.mementoOperationStrings.renameOperationTypeDescription
    /**
     * Only isFolder picks the icon: true gives the folder icon, false the file icon.
     */
    override fun descriptionIcon(): EvriNorDrawable = if (isFolder) { MementoDrawables.folderIcon } else { MementoDrawables.fileIcon }
    override fun operationTypeIcon(): EvriNorDrawable = MementoDrawables.rename
    override fun notificationContent(): String {
        return MementoStrings.mementoOperationStrings.renameOperationTypeDescription
    }
}
