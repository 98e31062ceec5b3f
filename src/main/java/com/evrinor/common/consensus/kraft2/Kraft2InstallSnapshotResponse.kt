/*
 * Serializable response that carries only a term, tagged KISRS as its serial name.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KISRS")
data class Kraft2InstallSnapshotResponse(
    val term: TermId,
) : Kraft2ResponseMessage
