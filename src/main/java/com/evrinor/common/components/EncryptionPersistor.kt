package com.evrinor.common.components

import com.evrinor.utils.versioning.DataModelMarker

import io.ktor.util.reflect.typeInfo

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KClass
import kotlin.reflect.KType

import kotlinx.serialization.KSerializer

/**
 * Base for stores that keep plain string settings and typed values, both addressed by string keys.
 */
abstract class EncryptionPersistor {
    //SETTINGS STORAGE START
    abstract fun storeStringValue(key: String, value: String?)

    /**
     * Nullable result. EncryptedWhenStored passes it unchanged to a custom deserializer.
     */
    abstract fun getStringValue(
        key: String,
    ): String?
    //SETTINGS STORAGE END


    //ENCRYPTED STORAGE
    abstract fun <DataFamilyType : DataModelMarker, Type : DataFamilyType?> storeValue(
        key: String,
        value: Type,
        serializer: KSerializer<Type>,
        dataFamilyKType: KType,
        kClass: KClass<DataFamilyType>
    )

    /**
     * The typed calls take the family's KType and KClass alongside the concrete serializer.
     * EncryptedWhenStored treats ValueNotPresentInStorageException from this call as nothing
     * stored, and then stores the initial value.
     */
    abstract fun <DataFamilyType : DataModelMarker, Type : DataFamilyType?> getValue(
        key: String,
        serializer: KSerializer<Type>,
        dataFamilyKType: KType,
        kClass: KClass<DataFamilyType>
    ): Type?

    abstract suspend fun syncToStorageImmediately(forceSync: Boolean = false, blockUntilDone: Boolean = false)
    //ENCRYPTED STORAGE end

    abstract suspend fun clearAllData()


    /**
     * Provides a delegate that stores the property's value through this persistor.
     * Uses [customSerialization] when provided, otherwise [specificSerializer] or the serializer
     * for the property's type.
     *
     * If no stored value is present, the value from [initialValue] is stored and returned.
     *
     * Properties are mapped to storage keys in the following manner:
     * <class name>-<variable name> (for example TestPreferences-someStringVariable)
     */
    @ExperimentalStdlibApi
    inline fun <reified DataFamily : DataModelMarker, reified Type : DataFamily?> encryptedWhenPersisted(
        customSerialization: CustomPersistorSerializerAndDeserializer<Type>? = null,
        specificSerializer: KSerializer<Type>? = null,
        noinline initialValue: () -> Type
    ): PropertyDelegateProvider<Any?, EncryptedWhenStored<DataFamily, Type>> = PropertyDelegateProvider { thisRef, property ->
        return@PropertyDelegateProvider EncryptedWhenStored(
            property = property,
            thisRef = thisRef,
            initialValue = initialValue,
            encryptionPersistor = this@EncryptionPersistor,
            dataFamilyTypeInfo = typeInfo<DataFamily>(),
            typeInfo = typeInfo<Type>(),
            customSerialization = customSerialization,
            customKey = null,
            specificSerializer = specificSerializer
        )

    }


}
