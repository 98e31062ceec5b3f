/*
 * Nullable counterpart of the same serializable mirror. The companion turns a possibly null
 * ServerIdentityChainWithPermissions into a possibly null clone, and toOriginal turns a clone back
 * into the model from its chain.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.common.model.crypto.ServiceChainLinkWithPermission
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

@Serializable
public data class VersionedSerializationGeneratedServerIdentityChainWithPermissionsNullable(
    public val chain: List<SignedData<ServiceChainLinkWithPermission>>
) : DataClassClone<ServerIdentityChainWithPermissions?> {
    /**
     * Declared nullable to match DataClassClone<ServerIdentityChainWithPermissions?>, yet it
     * always returns a built model, because a null original is represented by having no clone at
     * all.
     */
    override fun toOriginal(): ServerIdentityChainWithPermissions? {
        val original = ServerIdentityChainWithPermissions(
            chain = chain
        )
        return original
    }

    public companion object : DataClassCloneCreator<ServerIdentityChainWithPermissions?> {
        override fun fromOriginal(original: ServerIdentityChainWithPermissions?):
                VersionedSerializationGeneratedServerIdentityChainWithPermissionsNullable? {
            // A null original yields a null clone, not a clone with an empty chain, so null and an
            // empty chain stay distinct.
            if (original == null) {
                return null
            }
            val clone = VersionedSerializationGeneratedServerIdentityChainWithPermissionsNullable(
                chain = original.chain
            )
            return clone
        }
    }
}
