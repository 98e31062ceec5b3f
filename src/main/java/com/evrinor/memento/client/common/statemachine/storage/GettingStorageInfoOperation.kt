/*
 * Marks a remote-storage operation that is fetching storage info, giving one localized label and
 * one icon to every display slot. The start time defaults to construction time and is serialized
 * as an ISO-8601 string.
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
 * Operation used to indicate that storage info is being retrieved.
 *
 */
@Serializable
class GettingStorageInfoOperation(
    @Serializable(InstantIso8601Serializer::class)
    override val timeStarted: Instant = Clock.System.now(),
) : RemoteStorageOperationType(MementoStrings.mementoOperationStrings.gettingStorageInfo) {
    /**
     * Returns the same label that is passed to the superclass constructor, so the two values
     * always match.
     */
    override fun operationTypeDescription(): String {
        return MementoStrings.mementoOperationStrings.gettingStorageInfo
    }

    /**
     * Uses the same drawable as operationTypeIcon, so both icon slots look alike.
     */
    override fun descriptionIcon(): EvriNorDrawable {
        return MementoDrawables.cloudConture
    }

    override fun operationTypeIcon(): EvriNorDrawable {
        return MementoDrawables.cloudConture
    }

    /**
     * Reuses the operation label as the notification text, with no timing detail.
     */
    override fun notificationContent(): String {
        return MementoStrings.mementoOperationStrings.gettingStorageInfo
    }
}
