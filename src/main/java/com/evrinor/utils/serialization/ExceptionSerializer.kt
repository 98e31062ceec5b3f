package com.evrinor.utils.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes an exception as its message and the chain of its causes' messages (ThrowableTransfer);
 * reads it back as a plain Exception with those messages.
 */
object ExceptionSerializer : KSerializer<Exception> {
    override val descriptor: SerialDescriptor = ThrowableTransfer.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Exception) {
        encoder.encodeSerializableValue(ThrowableTransfer.serializer(), value.toTransfer())
    }

    override fun deserialize(decoder: Decoder): Exception {
        val transfer = decoder.decodeSerializableValue(ThrowableTransfer.serializer())
        return Exception(transfer.message, transfer.cause?.toThrowable())
    }

    private fun Throwable.toTransfer(): ThrowableTransfer = ThrowableTransfer(message, cause?.toTransfer())
}
