/*
 * Stores a UByteArray as one string. Writing uses padded standard base64, and reading uses the
 * lenient parser. So [0xFF] is written as "/w==" and reads back from either "/w==" or "_w".
 */
package com.evrinor.utils.serialization

import com.evrinor.utils.conversion.toBase64String
import com.evrinor.utils.conversion.ubyteArrayFromBase64String
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a UByteArray as one base64 string.
 */
object UByteArraySerializer : KSerializer<UByteArray> {
    /**
     * A primitive STRING kind, so formats write a plain string and not an array of numbers.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.evrinor.utils.serialization.UByteArray", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: UByteArray) {
        encoder.encodeString(value.toBase64String())
    }

    override fun deserialize(decoder: Decoder): UByteArray {
        // Malformed base64 escapes as IllegalArgumentException, not as a SerializationException.
        return decoder.decodeString().ubyteArrayFromBase64String()
    }
}
