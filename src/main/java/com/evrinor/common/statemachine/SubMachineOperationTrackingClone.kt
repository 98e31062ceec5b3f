/*
 * Converts operation tracking field by field between the runtime SubMachineOperationTracking and
 * this serializable clone, which is the form written for the current stored version. toOriginal
 * rebuilds the tracking from a decoded clone. The companion goes the other way before encoding.
 * Both directions carry the same four fields: the label, the running operations, the completed
 * operations with their status and text, and the ad hoc notifications.
 */
package com.evrinor.common.statemachine

import com.evrinor.utils.versioning.DataClassClone
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of [SubMachineOperationTracking], the form its current version is written in.
 */
@Serializable
data class SubMachineOperationTrackingClone<OPERATION : OperationDescription>(
    val operationsLabel: String,
    val runningOperationsMap: Map<UInt, OPERATION> = mapOf(),
    val completedOperationsMap: Map<UInt, Triple<OPERATION, OperationStatus, String>> = mapOf(),
    val adHocNotifications: Map<UInt, Pair<String, Instant>> = mapOf(),
) : DataClassClone<SubMachineOperationTracking<OPERATION>> {
    /**
     * Passes each field straight to the tracking constructor, so a decoded clone and the rebuilt
     * tracking hold the same maps.
     */
    override fun toOriginal(): SubMachineOperationTracking<OPERATION> = SubMachineOperationTracking(
        operationsLabel = operationsLabel,
        runningOperationsMap = runningOperationsMap,
        completedOperationsMap = completedOperationsMap,
        adHocNotifications = adHocNotifications,
    )

    companion object {
        // Takes a star-projected tracking, so the clone comes back typed with OperationDescription
        // rather than the caller's operation type.
        fun fromOriginalSubMachineOperationTracking(original: SubMachineOperationTracking<*>): SubMachineOperationTrackingClone<OperationDescription> =
            SubMachineOperationTrackingClone(
                operationsLabel = original.operationsLabel,
                runningOperationsMap = original.runningOperationsMap,
                completedOperationsMap = original.completedOperationsMap,
                adHocNotifications = original.adHocNotifications,
            )
    }
}
