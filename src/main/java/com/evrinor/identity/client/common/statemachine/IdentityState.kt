/*
 * Holds the identity sub-machine's state as an immutable serializable value, so each change makes
 * a new copy. Fields marked @Transient are left out of serialization and return to their defaults
 * when decoded. The operations field carries the sub-machine's operation tracking and is swapped
 * through updateOperations.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.PotentialUserId
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.SubMachineOperationTracking
import com.evrinor.common.statemachine.SubMachineOperationTrackingVersionedSerializer
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import com.evrinor.identity.common.localization.IdentityStrings
import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every field has a default, so IdentityState() is an empty starting state; the Device fields and
 * operations use their own versioned serializers.
 */
@Serializable
data class IdentityState(
    val deviceRegistered: Boolean = false,
    @Serializable(with = DeviceDataModelMarkerSerializer::class)
    val currentDevice: Device? = null,
    val emailUsedForCode: String? = null,
    val potentialUserId: PotentialUserId? = null,
    val addingDeviceState: AddingDeviceState? = null,
    val userDevices: List<@Serializable(with = DeviceDataModelMarkerSerializer::class) Device>? = null,
    val userSawRationale: Boolean = false,
    //This is not persisted, but lives in-memory
    @Transient val errorAlert: RegisterOrSyncFailure? = null,
    @Transient val appTooOldSeen: Boolean = false,
    @Transient val appTooOld: Boolean = false,
    @Transient val creatingExchangePointJob: Job? = null,
    @Transient val userEmail: String? = null,
    val userDeviceLimit: UInt = 0u,
    @Serializable(with = SubMachineOperationTrackingVersionedSerializer::class)
    override val operations: SubMachineOperationTracking<IdentityOperationType> = SubMachineOperationTracking(
        IdentityStrings.identitySubmachineStrings.operationsLabel
    )
) : State, HasOperations<IdentityOperationType, IdentityState> {

    /**
     * Returns a copy with only operations replaced; every other field, transient ones included,
     * carries over unchanged.
     */
    override fun updateOperations(newOperations: SubMachineOperationTracking<*>): IdentityState {
        // Callers must pass tracking typed for IdentityOperationType, because the erased type
        // argument is not checked by this cast.
        return copy(operations = newOperations as SubMachineOperationTracking<IdentityOperationType>)
    }
}
