/*
 * Response message carrying one LogIndex, serialized under the type name KRSCI.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KRSCI")
data class Kraft2CommitIndexResponse(
    val index: LogIndex
) : Kraft2ResponseMessage
