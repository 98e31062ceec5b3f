/*
 * Holds the serializable state of the memento user sub-machine: the user, sync timestamps,
 * onboarding and over-limit flags, and tracked operations. The overlay map is the only field left
 * out of serialization. updateOperations returns a copy rather than changing this state.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import androidx.compose.runtime.Composable
import com.evrinor.common.client.ui.HasOverlay
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.SubMachineOperationTracking
import com.evrinor.common.statemachine.SubMachineOperationTrackingVersionedSerializer
import com.evrinor.generated.serialization.versioned.memento_common.MementoUserDataModelMarkerSerializer
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.MementoUser
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class MementoUserState(
    @Serializable(with = MementoUserDataModelMarkerSerializer::class)
    val mementoUser: MementoUser? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastGeneralSyncAt: Instant = Instant.DISTANT_PAST,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastRemoteStorageCredentialsSync: Instant = Instant.DISTANT_PAST,
    val onboardingDone: Boolean = false,
    @Serializable(with = SubMachineOperationTrackingVersionedSerializer::class)
    override val operations: SubMachineOperationTracking<MementoUserOperationType> = SubMachineOperationTracking(MementoStrings.mementoUserSubMachineStrings.operationsLabel),
    val storagesOverLimit: Boolean = false,
    val devicesOverLimit: Boolean = false,
    @Transient
    override val overlayMap: Map<String, @Composable (() -> Unit)> = emptyMap(),
) : State, HasOperations<MementoUserOperationType, MementoUserState>, HasOverlay {

    /**
     * Takes a star-projected tracking so generic callers can pass one, then casts it back to this
     * state's operation type; type erasure means the cast itself never throws.
     */
    override fun updateOperations(newOperations: SubMachineOperationTracking<*>): MementoUserState {
        @Suppress("UNCHECKED_CAST")
        return this.copy(operations = newOperations as SubMachineOperationTracking<MementoUserOperationType>)
    }
}
