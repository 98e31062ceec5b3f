package com.evrinor.memento.common.model

import com.evrinor.crypto.ppe.utils.BackedByUByteArrayWithEqualsAndOverride
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

/**
 * The private constructor blocks direct construction outside this class; the bytes serialize
 * through UByteArraySerializer.
 */
@Serializable
data class MementoFileHash @OptIn(ExperimentalUnsignedTypes::class) private constructor(@Serializable(with = UByteArraySerializer::class) override val data:
UByteArray): BackedByUByteArrayWithEqualsAndOverride() {

}
