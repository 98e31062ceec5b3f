/*
 * Represents an operation that adds a remote storage account of type accountType. It is
 * serializable, passes the parent type a localized string built from accountType, and returns
 * fixed text and drawables for display.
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
 * timeStarted defaults to the clock time at construction and is serialized as ISO-8601 text, so
 * restored copies keep their original start.
 */
@Serializable
class AddingRemoteStorageOperation(
    val accountType: String,
    @Serializable(with = InstantIso8601Serializer::class)
    override val timeStarted: Instant = Clock.System.now()
) : RemoteStorageOperationType(MementoStrings.mementoUserStorageSubMachineStrings.addingRemoteStorageAccount(accountType)) {
    override fun operationTypeDescription(): String {
        return MementoStrings.mementoOperationStrings.addStorageOperationTypeDescription
    }

    override fun descriptionIcon(): EvriNorDrawable {
        return MementoDrawables.cloudConture
    }

    override fun operationTypeIcon(): EvriNorDrawable {
        return MementoDrawables.addDriveIcon
    }

    override fun notificationContent(): String {
        return MementoStrings.mementoOperationStrings.addStorageOperationTypeDescription
    }
}
