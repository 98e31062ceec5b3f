package com.evrinor.utils.versioning

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serializer of a versioned data family: FAMILY is the family's marker, which every stored version
 * implements, and CURRENT the version that the code works with.
 *
 * Wire format: the data travels beside its version tag, `{"version": <UInt>, "data": <data>}`.
 * Writing turns the value into its clone (mapToSelf) and writes it under currentDataClassVersion
 * with dataClassSerializer. Reading takes the tag first: data of the current version is read with
 * dataClassSerializer and turned back into the original (mapToOriginal, or the clone's
 * toOriginal()); data of an older version is read with the serializer that migrations gives for
 * that version and upgraded by upgrade(); a version with no serializer throws
 * VersionedSerializationException.UnsupportedVersionException.
 */
abstract class VersionedSerializer<FAMILY : Any, CURRENT>(
    val dataClassName: String,
    val dataClassSerializer: KSerializer<out DataClassClone<CURRENT>>,
    val currentDataClassVersion: UInt,
    val migrations: Map<UInt, KSerializer<out FAMILY>>,
    val mapToSelf: (CURRENT) -> DataClassClone<CURRENT>,
    val mapToOriginal: ((DataClassClone<CURRENT>) -> CURRENT)? = null,
) : KSerializer<CURRENT> {

    abstract fun upgrade(data: FAMILY): CURRENT

    private val envelope = VersionedEnvelope(dataClassName, currentDataClassVersion, dataClassSerializer.descriptor)

    override val descriptor: SerialDescriptor = envelope.descriptor

    override fun serialize(encoder: Encoder, value: CURRENT) {
        @Suppress("UNCHECKED_CAST")
        envelope.write(encoder, dataClassSerializer as KSerializer<DataClassClone<CURRENT>>, mapToSelf(value))
    }

    override fun deserialize(decoder: Decoder): CURRENT {
        return envelope.read(decoder) { version, read ->
            if (version == currentDataClassVersion) {
                val clone = read.read(dataClassSerializer)
                mapToOriginal?.invoke(clone) ?: clone.toOriginal()
            } else {
                upgrade(read.read(migrations[version] ?: throw VersionedSerializationException.UnsupportedVersionException(dataClassName, version)))
            }
        }
    }
}

/**
 * The same as VersionedSerializer for a nullable value: null is written as null, anything else in
 * the versioned wire format.
 */
abstract class NullableVersionedSerializer<FAMILY : Any, CURRENT>(
    val dataClassName: String,
    val dataClassSerializer: KSerializer<out DataClassClone<CURRENT?>?>,
    val currentDataClassVersion: UInt,
    val migrations: Map<UInt, KSerializer<out FAMILY?>>,
    val mapToSelf: (CURRENT?) -> DataClassClone<CURRENT?>?,
    val mapToOriginal: ((DataClassClone<CURRENT?>) -> CURRENT?)? = null,
) : KSerializer<CURRENT?> {

    abstract fun upgrade(data: FAMILY): CURRENT?

    private val envelope = VersionedEnvelope(dataClassName, currentDataClassVersion, dataClassSerializer.descriptor)

    override val descriptor: SerialDescriptor = envelope.descriptor.nullable

    override fun serialize(encoder: Encoder, value: CURRENT?) {
        if (value == null) {
            encoder.encodeNull()
        } else {
            @Suppress("UNCHECKED_CAST")
            envelope.write(encoder, dataClassSerializer as KSerializer<DataClassClone<CURRENT?>?>, mapToSelf(value))
        }
    }

    override fun deserialize(decoder: Decoder): CURRENT? {
        if (!decoder.decodeNotNullMark()) {
            return decoder.decodeNull()
        }
        return envelope.read(decoder) { version, read ->
            if (version == currentDataClassVersion) {
                val clone = read.read(dataClassSerializer)
                clone?.let { mapToOriginal?.invoke(it) ?: it.toOriginal() }
            } else {
                read.read(migrations[version] ?: throw VersionedSerializationException.UnsupportedVersionException(dataClassName, version))
                    ?.let { upgrade(it) }
            }
        }
    }
}

/**
 * Reads and writes the version tag and the data beside it.
 */
internal class VersionedEnvelope(
    private val dataClassName: String,
    private val currentVersion: UInt,
    dataDescriptor: SerialDescriptor,
) {
    val descriptor: SerialDescriptor = buildClassSerialDescriptor(dataClassName) {
        element("version", UInt.serializer().descriptor)
        element("data", dataDescriptor)
    }

    fun <T> write(encoder: Encoder, serializer: KSerializer<T>, data: T) {
        encoder.encodeStructure(descriptor) {
            encodeSerializableElement(descriptor, 0, UInt.serializer(), currentVersion)
            encodeSerializableElement(descriptor, 1, serializer, data)
        }
    }

    /**
     * Hands the version and a reader of the data to block. JSON is read as a tree, so the order of
     * the two fields does not matter there; other formats must give the version first, as write()
     * does.
     */
    fun <R> read(decoder: Decoder, block: (UInt, DataReader) -> R): R {
        if (decoder is JsonDecoder) {
            val tree = decoder.decodeJsonElement().jsonObject
            val version = tree["version"]?.jsonPrimitive?.content?.toUIntOrNull()
                ?: throw SerializationException("$dataClassName: no version tag")
            val data = tree["data"] ?: throw SerializationException("$dataClassName: no data")
            return block(version, object : DataReader {
                override fun <T> read(deserializer: DeserializationStrategy<T>): T = decoder.json.decodeFromJsonElement(deserializer, data)
            })
        }
        return decoder.decodeStructure(descriptor) {
            var version: UInt? = null
            var result: Any? = null
            var resultRead = false
            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> version = decodeSerializableElement(descriptor, 0, UInt.serializer())
                    1 -> {
                        val knownVersion = version ?: throw SerializationException("$dataClassName: data before its version tag")
                        result = block(knownVersion, object : DataReader {
                            override fun <T> read(deserializer: DeserializationStrategy<T>): T = decodeSerializableElement(descriptor, 1, deserializer)
                        })
                        resultRead = true
                    }
                    else -> throw SerializationException("$dataClassName: unexpected element $index")
                }
            }
            if (!resultRead) throw SerializationException("$dataClassName: no data")
            @Suppress("UNCHECKED_CAST")
            result as R
        }
    }
}

internal interface DataReader {
    fun <T> read(deserializer: DeserializationStrategy<T>): T
}
