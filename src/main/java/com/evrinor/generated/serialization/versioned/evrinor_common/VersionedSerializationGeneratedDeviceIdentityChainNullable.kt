/*
 * Same fields as the non-null chain mirror, but typed as a clone of DeviceIdentityChain? for the
 * nullable versioned serializer. Null never becomes a mirror: fromOriginal returns null instead,
 * and the .nullable serializer writes that null.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.DeviceIdentityChain
import com.evrinor.common.model.crypto.DeviceIdentityLink
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of a nullable DeviceIdentityChain; a null chain has no mirror.
 */
@Serializable
public data class VersionedSerializationGeneratedDeviceIdentityChainNullable(
    public val userId: EvriNorUserId,
    public val chain: List<SignedData<DeviceIdentityLink>>
) : DataClassClone<DeviceIdentityChain?> {
    /**
     * The return type is nullable only to satisfy DataClassClone<DeviceIdentityChain?>. An
     * existing mirror always yields a non-null chain.
     */
    override fun toOriginal(): DeviceIdentityChain? = DeviceIdentityChain(userId = userId, chain = chain)

    public companion object : DataClassCloneCreator<DeviceIdentityChain?> {
        // ?.let returns null for a null chain. Otherwise both fields are copied by reference.
        override fun fromOriginal(original: DeviceIdentityChain?): VersionedSerializationGeneratedDeviceIdentityChainNullable? =
            original?.let { VersionedSerializationGeneratedDeviceIdentityChainNullable(userId = it.userId, chain = it.chain) }
    }
}
