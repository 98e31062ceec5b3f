/*
 * Holds a client's sync state: its configuration and a Memento user, which is null by default.
 */
package com.evrinor.memento.common.usecase.user

import com.evrinor.generated.serialization.versioned.memento_common.MementoUserSyncStateDataModelMarkerSerializer
import com.evrinor.memento.common.model.MementoUser
import kotlinx.serialization.Serializable

/**
 * Serialized through the generated marker serializer; the defaults allow an instance to be built
 * with no arguments.
 */
@Serializable(with = MementoUserSyncStateDataModelMarkerSerializer::class)
data class MementoUserSyncState(
    val configuration: ClientConfiguration = ClientConfiguration(),
    val mementoUser: MementoUser? = null
) : MementoUserSyncStateDataModelMarker
