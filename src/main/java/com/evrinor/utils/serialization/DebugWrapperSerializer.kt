/*
 * Wraps another serializer so that it prints a marker on each encode and decode, and on decode
 * exposes the raw JSON tree before delegating. Decoding reads the whole element first, passes it
 * to exposeTree, then decodes it with the decoder's own Json instance. Encoding goes straight to
 * the inner serializer. Subclasses override exposeTree to inspect input.
 */
package com.evrinor.utils.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement

internal abstract class DebugWrapperSerializer<WrappedSerializer>(val innerSerializer: KSerializer<WrappedSerializer>): KSerializer<WrappedSerializer> {
    /**
     * Reusing the inner descriptor gives the wrapper exactly the same shape as the wrapped type.
     */
    override val descriptor: SerialDescriptor = innerSerializer.descriptor

    // Hook for inspecting the raw JSON tree before it is decoded
    open fun exposeTree(tree: JsonElement) { }

    override fun deserialize(decoder: Decoder): WrappedSerializer {
        println("DBRKPT: ${innerSerializer.descriptor.serialName}")
        if (decoder is JsonDecoder) {
            val tree = decoder.decodeJsonElement()
            exposeTree(tree)
            val result = try {
                decoder.json.decodeFromJsonElement(innerSerializer, tree)
            } catch (e: Exception) {
                throw e
            }
            return result
        }
        else throw RuntimeException("Not a json decoder")
    }

    override fun serialize(encoder: Encoder, value: WrappedSerializer) {
        println("SBRKPT")
        innerSerializer.serialize(encoder, value)
    }
}
