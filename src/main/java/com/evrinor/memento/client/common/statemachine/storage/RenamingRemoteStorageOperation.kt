/*
 * Models the rename of a remote storage account as a serializable operation; the account name only
 * builds the localized status line passed to the base type.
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
 * The start time defaults to the moment of construction and is written with the ISO-8601 instant
 * serializer.
 */
@Serializable
class RenamingRemoteStorageOperation(
    private val accountName: String,
    @Serializable(with = InstantIso8601Serializer::class)  override val timeStarted: Instant = Clock.System.now(),
) : RemoteStorageOperationType(
    MementoStrings.mementoUserStorageSubMachineStrings.renamingRemoteStorageAccount(accountName)
) {
    override fun operationTypeDescription(): String = MementoStrings.mementoOperationStrings.renameOperationTypeDescription
    override fun descriptionIcon(): EvriNorDrawable = MementoDrawables.cloudConture
    override fun operationTypeIcon(): EvriNorDrawable = MementoDrawables.rename
    /**
     * Returns the same rename label as operationTypeDescription, so the notification names only
     * the kind of operation.
     */
    override fun notificationContent(): String {
        return MementoStrings.mementoOperationStrings.renameOperationTypeDescription
    }
}
