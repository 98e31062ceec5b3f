/*
 * Converts a MementoFileItem, either a MementoFile or a MementoFolder, to and from a two-field
 * structure: a "type" string naming the concrete class and a "value" holding that class's own
 * encoding. Serializing first copies the item with its parent cleared, then picks the matching
 * generated serializer and writes its serial name followed by the item. Deserializing reads the
 * type string before the value and uses it to choose which serializer decodes the value. Both
 * directions share the descriptor and the two subclass serializers, which each instance builds
 * once.
 */
package com.evrinor.memento.common.model.files

import com.evrinor.utils.logging.LoggerFactory
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
class MementoFileItemSerializer() : KSerializer<MementoFileItem> {

    lateinit var parent: MementoFolder

    constructor(parent: MementoFolder) : this() {
        this.parent = parent
    }

    val logger = LoggerFactory.createLogger("MementoFileItemSerializer")

    val mementoFileSerializer = MementoFile.serializer()
    val mementoFolderSerializer = MementoFolder.serializer()

    val baseClass = MementoFileItem::class

    /**
     * Element 0 is "type" and element 1 is "value"; the indexes written in serialize and matched
     * in deserialize depend on this order.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("mementoFileItem") {
            element("type", String.serializer().descriptor)
            // The value's descriptor follows the name pattern and contextual kind that
            // kotlinx.serialization gives sealed classes, listing the file and folder descriptors
            // as the possible shapes.
            val elementDescriptor = buildSerialDescriptor(
                "kotlinx.serialization.Sealed<${baseClass.simpleName}>",
                SerialKind.CONTEXTUAL
            ) {
                val fileDescriptor = mementoFileSerializer.descriptor
                val folderDescriptor = mementoFolderSerializer.descriptor
                element(fileDescriptor.serialName, fileDescriptor)
                element(folderDescriptor.serialName, folderDescriptor)
            }
            element("value", elementDescriptor)
        }

    override fun deserialize(decoder: Decoder): MementoFileItem {

        return decoder.decodeStructure(descriptor) {
            var type: String? = null
            var value: MementoFileItem? = null
            // A format may return elements in any order and signals the end with DECODE_DONE; a
            // repeated "type" element simply overwrites the earlier one.
            loop@ while (true) {
                when (val i = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> type = decodeStringElement(descriptor, i)
                    1 -> {
                        // The type must arrive before the value; if the value comes first, this
                        // fails with IllegalArgumentException.
                        requireNotNull(type) {
                            "Item type was null in file item decoder"
                        }
                        // Only these two fully qualified names are accepted, so the serial names
                        // written in serialize must equal them for a round trip; any other name
                        // throws.
                        when (type) {
                            "com.evrinor.memento.common.model.files.MementoFolder" -> {
                                value = decodeSerializableElement(
                                    descriptor,
                                    i,
                                    mementoFolderSerializer
                                )
                            }
                            "com.evrinor.memento.common.model.files.MementoFile" -> {
                                value =
                                    decodeSerializableElement(
                                        descriptor,
                                        i,
                                        mementoFileSerializer
                                    )
                            }
                            else -> throw RuntimeException("Unexpected type in file item decoder")
                        }

                    }


                    else -> error("Unexpected index: $i")
                }
            }
            // Throws NullPointerException when the structure ended without a value element.
            value!!
        }
    }


    override fun serialize(encoder: Encoder, value: MementoFileItem) {

        // The parent reference is cleared before encoding
        var preparedValue: MementoFileItem = when (value) {
            is MementoFile -> value.copy(parent = null)
            is MementoFolder -> value.copy(parent = null)
        }

        // Extract the serialization strategy of the right type (File or Folder)
        // This will be used to include the information about the class to be deserialised.
        val serializer = when (preparedValue) {
            is MementoFile -> mementoFileSerializer
            is MementoFolder -> mementoFolderSerializer
        } as SerializationStrategy<MementoFileItem>

        encoder.encodeStructure(descriptor) {
            // For a folder, this writes the folder serializer's serial name as "type", then the
            // parent-free copy as "value".
            encodeStringElement(descriptor, 0, serializer.descriptor.serialName)
            encodeSerializableElement(descriptor, 1, serializer, preparedValue)
        }
    }

}
