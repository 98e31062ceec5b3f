/*
 * Mirrors ServerIdentityChainWithPermissions as a kotlinx-serializable data class that holds only
 * its chain of signed links. The companion's fromOriginal builds a clone from a model value, and
 * toOriginal rebuilds the model from the clone, so a round trip carries the chain field through
 * both directions unchanged.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.common.model.crypto.ServiceChainLinkWithPermission
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

@Serializable
public data class VersionedSerializationGeneratedServerIdentityChainWithPermissions(
    public val chain: List<SignedData<ServiceChainLinkWithPermission>>
) : DataClassClone<ServerIdentityChainWithPermissions> {
    /**
     * Hands the stored chain straight to the model's constructor, and no signature in the list is
     * checked here.
     */
    override fun toOriginal(): ServerIdentityChainWithPermissions {
        val original = ServerIdentityChainWithPermissions(
            chain = chain
        )
        return original
    }

    public companion object : DataClassCloneCreator<ServerIdentityChainWithPermissions> {
        override fun fromOriginal(original: ServerIdentityChainWithPermissions):
                VersionedSerializationGeneratedServerIdentityChainWithPermissions {
            val clone = VersionedSerializationGeneratedServerIdentityChainWithPermissions(
                chain = original.chain
            )
            return clone
        }
    }
}
