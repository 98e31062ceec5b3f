/*
 * Backs a delegated property with an EncryptionPersistor entry, so reads and writes go straight to
 * storage instead of to a field. At construction it builds the storage key from the owner's class
 * name and the property name. It then probes storage and writes the initial value if nothing is
 * stored yet. Each access takes one of two paths: a string round trip through customSerialization
 * when that is set, or the typed getValue/storeValue calls with the KSerializer and the data
 * family's KType and KClass. Nothing is cached, so every get reaches the persistor.
 */
package com.evrinor.common.components

import com.evrinor.utils.versioning.DataModelMarker

import io.ktor.util.reflect.TypeInfo

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

class EncryptedWhenStored<DataFamily : DataModelMarker, Type : DataFamily?>(
    private val encryptionPersistor: EncryptionPersistor,
    val initialValue: () -> Type,
    private val dataFamilyTypeInfo: TypeInfo,
    private val typeInfo: TypeInfo,
    thisRef: Any?,
    property: KProperty<*>,
    val customSerialization: CustomPersistorSerializerAndDeserializer<Type>? = null,
    val customKey: String? = null,
    val specificSerializer: KSerializer<Type>? = null
) : ReadWriteProperty<Any?, Type> {


    /**
     * This is resolved on first use, which on the typed path is the probe in init.
     * specificSerializer wins; otherwise a serializer is looked up from typeInfo's KType, and a
     * null KType throws at that point.
     */
    val serializer by lazy<KSerializer<Type>> {
        specificSerializer ?: serializer(typeInfo.kotlinType!!) as KSerializer<Type>
    }

    /**
     * This storage key is fixed at construction and used by every read and write.
     */
    val mappedName: String

    init {
        // The key includes the owner's class name, so a property with no receiver is rejected up
        // front.
        if (thisRef == null) {
            throw RuntimeException("EncryptedWhenStored only supports properties where thisRef is not null")
        }
        // This must be assigned before the probe below, because the probe reads and writes under
        // this key.
        mappedName = nameMapper(
            variableName = property.name,
            thisRef = thisRef,
            customKey = customKey
        )
        // Read the stored value once; if nothing is stored yet, persist the initial value
        try {
            // The value read here is discarded. The read only serves to raise
            // ValueNotPresentInStorageException when the key has no entry.
            if (customSerialization != null) {
                customSerialization.deserializer(encryptionPersistor.getStringValue(mappedName))
            } else {
                encryptionPersistor.getValue<DataFamily, Type>(
                    mappedName,
                    serializer,
                    dataFamilyTypeInfo.kotlinType!!,
                    dataFamilyTypeInfo.type!! as KClass<DataFamily>
                )
            }
        } catch (exception: ValueNotPresentInStorageException) {
            // initialValue is invoked only here and in getValue's fallback, so it runs only when
            // storage has no entry, not on every read.
            val computedInitialValue = initialValue()

            if (customSerialization != null) {
                encryptionPersistor.storeStringValue(
                    mappedName,
                    customSerialization.serializer(computedInitialValue)
                )
            } else {
                encryptionPersistor.storeValue<DataFamily, Type>(
                    mappedName,
                    computedInitialValue,
                    serializer,
                    dataFamilyTypeInfo.kotlinType!!,
                    dataFamilyTypeInfo.type!! as KClass<DataFamily>
                )
            }
        }
    }

    private fun nameMapper(variableName: String, thisRef: Any, customKey: String?): String {
        val thisClassName = PlatformClassNameProvider.provideClassName(thisRef)
        // Example: customKey "v2", provided class name "Prefs" and property "token" give
        // "v2-Prefs-token". With no customKey the prefix and its dash are dropped, giving
        // "Prefs-token".
        return "${customKey?.let { "$it-" } ?: ""}$thisClassName-$variableName"
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): Type {
        if (customSerialization != null) {
            return customSerialization.deserializer(encryptionPersistor.getStringValue(mappedName))
        } else {
            try {
                return encryptionPersistor.getValue<DataFamily, Type>(
                    mappedName,
                    serializer,
                    dataFamilyTypeInfo.kotlinType!!,
                    dataFamilyTypeInfo.type!! as KClass<DataFamily>
                ) as Type
            } catch (exception: ValueNotPresentInStorageException) {
                // If the entry is missing at read time, the initial value is stored again and
                // returned, so the caller does not see the missing-key exception on the typed
                // path.
                val computedInitialValue = initialValue()
                if (customSerialization != null) {
                    encryptionPersistor.storeStringValue(
                        mappedName,
                        customSerialization.serializer(computedInitialValue)
                    )
                } else {
                    encryptionPersistor.storeValue<DataFamily, Type>(
                        mappedName,
                        computedInitialValue,
                        serializer,
                        dataFamilyTypeInfo.kotlinType!!,
                        dataFamilyTypeInfo.type!! as KClass<DataFamily>
                    )
                }
                return computedInitialValue
            }
        }
    }

    /**
     * Writes go through to the persistor under mappedName at once and nothing is held locally, so
     * the next getValue reads back whatever the persistor kept.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Type) {
        if (customSerialization != null) {
            encryptionPersistor.storeStringValue(
                mappedName,
                customSerialization.serializer(value)
            )
        } else {
            encryptionPersistor.storeValue<DataFamily, Type>(
                mappedName,
                value,
                serializer,
                dataFamilyTypeInfo.kotlinType!!,
                dataFamilyTypeInfo.type!! as KClass<DataFamily>
            )
        }

    }


}
