package com.evrinor.common.model.user

import com.evrinor.kotlin.crypto.util.Base64Variants
import com.evrinor.kotlin.crypto.util.LibsodiumRandom
import com.evrinor.utils.conversion.toBase64String
import kotlinx.serialization.Serializable

@Serializable
data class DeviceId internal constructor(
    val parentUserId: EvriNorUserId,
    override val id: String,
    override val version: UInt = 1u
) : EvriNorId {

    override fun stringForm(): String {
        return "${parentUserId.stringForm()}-${id}"
    }

    companion object {
        fun random(parentUserId: EvriNorUserId): DeviceId {
            // The id is 32 random bytes from libsodium, in URL-safe Base64: it stands in URL paths.
            return DeviceId(parentUserId, LibsodiumRandom.buf(32).toBase64String(Base64Variants.URLSAFE))
        }
    }
}
