/*
 * Describes a serializable remote-storage operation that removes a named storage account,
 * supplying localized text and icons to its RemoteStorageOperationType base. The account name is
 * passed into the base-class label. timeStarted defaults to the system clock's current instant at
 * construction, and is written and read as an ISO-8601 string.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.localization.MementoStrings
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
class RemovingRemoteStorageOperation(
    private val accountName: String,
    @Serializable(InstantIso8601Serializer::class)
    override val timeStarted: Instant = Clock.System.now()
) : RemoteStorageOperationType(
    MementoStrings.mementoUserStorageSubMachineStrings.removingRemoteStorageAccount(accountName)
) {
    override fun operationTypeDescription(): String  = MementoStrings.mementoOperationStrings.removeStorageOperationTypeDescription

    override fun descriptionIcon(): EvriNorDrawable = MementoDrawables.cloudConture

    override fun operationTypeIcon(): EvriNorDrawable = MementoDrawables.removeStorage

    /**
     * Notification text reuses the same removal description that operationTypeDescription returns.
     */
    override fun notificationContent(): String  = MementoStrings.mementoOperationStrings.removeStorageOperationTypeDescription
}
