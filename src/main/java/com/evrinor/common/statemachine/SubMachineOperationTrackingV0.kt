/*
 * Serializable record of operations tracked under a label, with running and completed operations
 * kept in separate maps keyed by UInt.
 */
package com.evrinor.common.statemachine

import kotlinx.serialization.Serializable

/**
 * Omitted maps default to empty, so input lacking them still decodes.
 */
@Serializable
internal data class SubMachineOperationTrackingV0<OPERATION : OperationDescription> (
    val operationsLabel: String,
    val runningOperationsMap: Map<UInt, OPERATION> = mutableMapOf(),
    val completedOperationsMap: Map<UInt, Triple<OPERATION, OperationStatus, String>> = mutableMapOf(),
    val adHocNotifications: Map<UInt, String> = mapOf()
) : SubMachineOperationTrackingDataModelMarker
