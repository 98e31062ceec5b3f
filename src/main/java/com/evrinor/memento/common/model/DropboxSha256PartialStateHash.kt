package com.evrinor.memento.common.model

import com.evrinor.crypto.ppe.hash.SnapshotCopy
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

/* Data store of a partial hash state
*/
@Serializable
data class DropboxSha256PartialStateHash(
    @Serializable(with = UByteArraySerializer::class)
    public val partialHash: UByteArray,
    public val littleHashState: Sha256PurePartialState,
    public val lastPosition: Long,
    public val isFinalized: Boolean
) : SnapshotCopy<DropboxSha256PartialStateHash> {
    /**
     * A data class copy() would share this UByteArray, so the array is duplicated and the little
     * state snapshotted; later updates to the running state then leave the snapshot unchanged.
     */
    override fun snapshot(): DropboxSha256PartialStateHash {
        //Note that the hash there is a copy of the partial, so there is no issue of modifying
        return DropboxSha256PartialStateHash(
            partialHash.copyOf(),
            littleHashState.snapshot(),
            lastPosition,
            isFinalized
        )
    }

}
