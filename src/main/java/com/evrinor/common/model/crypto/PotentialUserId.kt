/*
 * Serializable, transmittable value pairing a user id with the id and signature public key of one
 * server.
 */
package com.evrinor.common.model.crypto

import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import kotlinx.serialization.Serializable

@Serializable
data class PotentialUserId(
    val userId: EvriNorUserId,
    val serverId: String,
    val serverPublicKey: SignaturePublicKey
) : Transmittable
