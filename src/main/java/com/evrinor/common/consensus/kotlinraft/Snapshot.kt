/*
 * Bundles a snapshot's metadata with its state-machine content, generic over any
 * KRaftStateMachineSnapshot subtype, so both serialize together.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("S")
@Serializable
data class Snapshot<SnapshotType : KRaftStateMachineSnapshot>(
    val snapshotInformation: SnapshotInformation,
    val snapshotContent: SnapshotType
)
