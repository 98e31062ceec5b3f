/*
 * Models a remote-storage operation for syncing provider credentials, passing its title to the
 * base type and supplying description texts and icons.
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
 * Defaults timeStarted to the moment of construction; it is stored as ISO-8601 text.
 */
@Serializable
class SyncingProvidersOperation(
    @Serializable(with = InstantIso8601Serializer::class)
    override val timeStarted: Instant = Clock.System.now()
) : RemoteStorageOperationType(
    MementoStrings.mementoUserStorageSubMachineStrings.syncingRemoteStorageCredentials
) {
    override fun operationTypeDescription(): String = MementoStrings.mementoOperationStrings.syncingOperationTypeDescription

    override fun descriptionIcon(): EvriNorDrawable = MementoDrawables.cloudConture

    override fun operationTypeIcon(): EvriNorDrawable = MementoDrawables.syncDevice

    /**
     * Reuses the same string as operationTypeDescription.
     */
    override fun notificationContent(): String = MementoStrings.mementoOperationStrings.syncingOperationTypeDescription

    /**
     * Returns false for every instance, unlike a per-instance setting.
     */
    override fun showToUser(): Boolean = false

}
