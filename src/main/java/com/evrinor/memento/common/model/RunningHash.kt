/*
 * A sealed set of resumable hash states, one case per algorithm, each wrapping a partial-state
 * type so that kotlinx.serialization can store whichever case is in use.
 */
package com.evrinor.memento.common.model

import com.evrinor.crypto.ppe.hash.QuickXorPartialStateHash
import kotlinx.serialization.Serializable

@Serializable
sealed class RunningHash {

    @Serializable
    data class Sha256RunningHash(val partialStateHash: Sha256PurePartialState) : RunningHash()

    @Serializable
    data class QuickXorRunningHash(val partialStateHash: QuickXorPartialStateHash) : RunningHash()

    @Serializable
    data class DropboxSha256RunningHash(val partialStateHash: DropboxSha256PartialStateHash) : RunningHash()
}
