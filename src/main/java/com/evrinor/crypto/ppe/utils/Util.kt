/*
 * Holds the shared Json setup for the crypto code and a byte-array size guard. The Json sits in an
 * atomic reference, and each getter reads its current value on every access.
 */
package com.evrinor.crypto.ppe.utils

import com.evrinor.utils.serialization.UByteArraySerializer

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Ignores unknown keys, allows non-primitive map keys, and serializes UByteArray through the
 * contextual UByteArraySerializer.
 */
internal val cryptoJsonReference: AtomicRef<Json> =
    atomic(
        Json {
            allowStructuredMapKeys = true
            ignoreUnknownKeys = true
            serializersModule =
                SerializersModule {
                    contextual(UByteArray::class, UByteArraySerializer)
                }
        },
    )

internal fun <DataType> UByteArraySerialization.SerializableToUByteArray<DataType>.deserialize(uByteArray: UByteArray): DataType = TODO()

internal val cryptoJson: Json
    get() = cryptoJsonReference.value

@OptIn(ExperimentalUnsignedTypes::class)
val cryptoJson_2: Json
    get() = cryptoJson

/**
 * Throws on any size mismatch, for example a 31-byte array checked against 32.
 */
internal fun checkSize(
    data: UByteArray,
    expectedSize: Int,
) {
    if (data.size != expectedSize) {
        throw RuntimeException("Invalid size! Expected $expectedSize but was ${data.size}")
    }
}
