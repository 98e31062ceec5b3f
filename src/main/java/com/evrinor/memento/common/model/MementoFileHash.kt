package com.evrinor.memento.common.model

import com.evrinor.crypto.ppe.utils.BackedByUByteArrayWithEqualsAndOverride
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

/**
 * A content hash as a storage reports it; the bytes serialize through UByteArraySerializer.
 */
@Serializable
data class MementoFileHash @OptIn(ExperimentalUnsignedTypes::class) constructor(@Serializable(with = UByteArraySerializer::class) override val data:
UByteArray): BackedByUByteArrayWithEqualsAndOverride() {

}
