package com.evrinor.crypto.ppe.utils

import com.evrinor.utils.serialization.UByteArraySerializer

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

internal val cryptoJson: AtomicRef<Json> =
    atomic(
        Json {
            allowStructuredMapKeys = true
            // Keys in the input that match no property are skipped rather than failing decoding.
            ignoreUnknownKeys = true
            serializersModule =
                SerializersModule {
                    contextual(UByteArray::class, UByteArraySerializer)
                }
        },
    )

internal fun <DataType> UByteArraySerialization.SerializableToUByteArray<DataType>.deserialize(uByteArray: UByteArray): DataType = TODO()

@OptIn(ExperimentalUnsignedTypes::class)
internal val Json: Json
    get() = cryptoJson.value

/**
 * Throws RuntimeException unless data holds exactly expectedSize bytes; an empty array passes only
 * when zero is expected.
 */
internal fun checkSize(
    data: UByteArray,
    expectedSize: Int,
) {
    if (data.size != expectedSize) {
        throw RuntimeException("Invalid size! Expected $expectedSize but was ${data.size}")
    }
}
