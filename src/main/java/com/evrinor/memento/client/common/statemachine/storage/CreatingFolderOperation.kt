/*
 * Models a pending remote folder creation as a serializable operation. The folder name goes to the
 * RemoteStorageOperationType constructor, and the overrides supply the operation's text and icons.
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
 * timeStarted defaults to the clock reading at construction and is stored as an ISO-8601 string.
 */
@Serializable
data class CreatingFolderOperation(
    val folderName: String,
    @Serializable(with = InstantIso8601Serializer::class)
    override val timeStarted: Instant = Clock.System.now(),
) : RemoteStorageOperationType(
    folderName
) {
    override fun operationTypeDescription(): String = MementoStrings.mementoOperationStrings.addFolderOperationTypeDescription

    override fun descriptionIcon(): EvriNorDrawable = MementoDrawables.folderIcon

    override fun operationTypeIcon(): EvriNorDrawable = MementoDrawables.newFolder

    /**
     * Reuses the type description and appends a space and the folder name.
     */
    override fun notificationContent(): String = MementoStrings.mementoOperationStrings.addFolderOperationTypeDescription + " $folderName"
}
