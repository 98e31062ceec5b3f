/*
 * Holds a detached signature's bytes, serialized with UByteArraySerializer; the internal
 * constructor limits direct creation to this module, and toString shows only a shortened Base64
 * form.
 */
package com.evrinor.crypto.ppe.signatures

import com.evrinor.crypto.ppe.utils.BackedByUByteArrayWithEqualsAndOverride
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

@Serializable
data class DetachedSignature internal constructor(
    @Serializable(with = UByteArraySerializer::class)
    override val data: UByteArray
) : BackedByUByteArrayWithEqualsAndOverride() {
    override fun toString(): String {
        return data.partialBase64String()
    }
}
