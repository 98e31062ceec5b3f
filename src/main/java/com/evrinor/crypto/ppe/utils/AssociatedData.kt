/*
 * Inline wrapper for associated-data bytes. serializeToUByteArray returns the held array itself,
 * not a copy, so writes to that array change this value.
 */
package com.evrinor.crypto.ppe.utils

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
public value class AssociatedData<AssociatedDataType>(override val data: UByteArray) : BackedByUByteArray, UByteArraySerialization.SerializableToUByteArray<AssociatedDataType> {
    override fun serializeToUByteArray(): UByteArray {
        return data
    }
}
