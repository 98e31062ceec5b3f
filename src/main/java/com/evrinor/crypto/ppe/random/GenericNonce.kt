package com.evrinor.crypto.ppe.random

import com.evrinor.crypto.ppe.utils.BackedByUByteArrayWithEqualsAndOverride
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

/**
 * Random bytes used once, e.g. as a challenge that a server signs.
 */
@Serializable
data class GenericNonce(
    @Serializable(with = UByteArraySerializer::class)
    override val data: UByteArray
) : BackedByUByteArrayWithEqualsAndOverride()
