/*
 * Wires operation tracking into VersionedSerializer. It passes 1u as the current version and the
 * clone's serializer for that version, and maps 0u to the version-0 serializer. Both serializers
 * are built from the same operation serializer. mapToSelf casts the current-version clone to the
 * DataClassClone form. upgrade then turns whichever marker was decoded into the current tracking
 * type.
 */
package com.evrinor.common.statemachine

import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.VersionedSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer

/**
 * Versioned serializer for [SubMachineOperationTrackingDataModelMarker], named by the states'
 * `@Serializable(with = ...)`; the serialization plugin hands it the serializer of the operation
 * type. Version 0 (SubMachineOperationTrackingV0) kept ad hoc notifications without an expiry;
 * they are upgraded to never expire.
 */
@Suppress("UNCHECKED_CAST")
class SubMachineOperationTrackingVersionedSerializer<OPERATION : OperationDescription>(operationSerializer: KSerializer<OPERATION>) :
    VersionedSerializer<SubMachineOperationTrackingDataModelMarker, SubMachineOperationTracking<OPERATION>>(
        dataClassName = "SubMachineOperationTrackingDataModelMarker",
        dataClassSerializer = SubMachineOperationTrackingClone.serializer(operationSerializer),
        currentDataClassVersion = 1u,
        migrations = mapOf(0u to SubMachineOperationTrackingV0.serializer(operationSerializer)),
        mapToSelf = {
            SubMachineOperationTrackingVersionedSerializerFunction.SubMachineOperationTrackingSerializer1.clazz(it)
                as DataClassClone<SubMachineOperationTracking<OPERATION>>
        },
    ) {
    // The casts of the version-0 maps to OPERATION rest on that version's serializer having been
    // built from the same operation serializer. For example, a notification {3u: "Synced"} becomes
    // {3u: ("Synced", DISTANT_FUTURE)}.
    override fun upgrade(data: SubMachineOperationTrackingDataModelMarker): SubMachineOperationTracking<OPERATION> {
        // The marker is sealed, so this when must cover each implementer. A new stored version
        // fails to compile until it gets a branch here. A current tracking is returned as it is.
        return when (data) {
            is SubMachineOperationTrackingV0<*> -> SubMachineOperationTracking(
                operationsLabel = data.operationsLabel,
                runningOperationsMap = data.runningOperationsMap as Map<UInt, OPERATION>,
                completedOperationsMap = data.completedOperationsMap as Map<UInt, Triple<OPERATION, OperationStatus, String>>,
                adHocNotifications = data.adHocNotifications.mapValues { (_, text) -> text to Instant.DISTANT_FUTURE },
            )
            is SubMachineOperationTracking<*> -> data as SubMachineOperationTracking<OPERATION>
        }
    }
}
