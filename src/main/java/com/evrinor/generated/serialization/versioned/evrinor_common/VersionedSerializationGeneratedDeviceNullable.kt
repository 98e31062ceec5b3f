/*
 * Nullable twin of the Device mirror with the same eight properties, typed as a clone of Device?
 * for the nullable versioned serializer. A null Device is never wrapped: fromOriginal returns
 * null, so only present values reach this class. Keep its fields and both conversions in step with
 * the non-null mirror and with Device, or the two serializers will disagree on the format.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.DeviceIdentityChain
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.common.model.crypto.EvriNorIdentityTicket
import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of a nullable Device; a null Device has no mirror.
 */
@Serializable
public data class VersionedSerializationGeneratedDeviceNullable(
    public val userId: EvriNorUserId,
    public val deviceId: DeviceId,
    public val name: String,
    public val deviceType: DeviceType,
    public val publicKey: SignaturePublicKey,
    public val userSignaturePublicKey: SignaturePublicKey,
    public val deviceIdentityChain: DeviceIdentityChain,
    public val evriNorIdentityTicket: EvriNorIdentityTicket
) : DataClassClone<Device?> {
    /**
     * Declared Device? to fit DataClassClone<Device?>, but it always constructs and returns a
     * non-null Device.
     */
    override fun toOriginal(): Device? = Device(
        userId = userId,
        deviceId = deviceId,
        name = name,
        deviceType = deviceType,
        publicKey = publicKey,
        userSignaturePublicKey = userSignaturePublicKey,
        deviceIdentityChain = deviceIdentityChain,
        evriNorIdentityTicket = evriNorIdentityTicket
    )

    public companion object : DataClassCloneCreator<Device?> {
        // In the else branch the null check smart-casts original to Device, so its properties can
        // be read directly. Every field is copied by reference.
        override fun fromOriginal(original: Device?): VersionedSerializationGeneratedDeviceNullable? = if (original == null) null else VersionedSerializationGeneratedDeviceNullable(
            userId = original.userId,
            deviceId = original.deviceId,
            name = original.name,
            deviceType = original.deviceType,
            publicKey = original.publicKey,
            userSignaturePublicKey = original.userSignaturePublicKey,
            deviceIdentityChain = original.deviceIdentityChain,
            evriNorIdentityTicket = original.evriNorIdentityTicket
        )
    }
}
