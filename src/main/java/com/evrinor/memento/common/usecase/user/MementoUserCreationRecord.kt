/*
 * Serializable record pairing a created user with its time and service name.
 */
package com.evrinor.memento.common.usecase.user

import com.evrinor.generated.serialization.versioned.memento_common.MementoUserDataModelMarkerSerializer
import com.evrinor.memento.common.model.MementoUser
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The user is encoded by the named marker serializer; serviceName defaults to "Memento" when not
 * passed.
 */
@Serializable
data class MementoUserCreationRecord(
    @Serializable(with = MementoUserDataModelMarkerSerializer::class)
    val mementoUser: MementoUser,
    val time: Instant,
    val serviceName: String = "Memento"
) {
}
