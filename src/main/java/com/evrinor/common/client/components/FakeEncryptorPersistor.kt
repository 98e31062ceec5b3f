/*
 * Keeps values in an in-memory map for tests, storing objects as given without serializing them,
 * so the serializer and type arguments are ignored. A key stored with null differs from a missing
 * key: getValue returns null for the first and throws ValueNotPresentInStorageException for the
 * second. Syncing does nothing, and clearAllData empties the map.
 */
package com.evrinor.common.client.components

import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.components.ValueNotPresentInStorageException
import com.evrinor.utils.versioning.DataModelMarker
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.serialization.KSerializer

class FakeEncryptorPersistor : EncryptionPersistor() {
    val centralMap: MutableMap<String, Any?> = mutableMapOf()

    override fun <DataFamilyType : DataModelMarker, Type : DataFamilyType?> storeValue(
        key: String,
        value: Type,
        serializer: KSerializer<Type>,
        dataFamilyKType: KType,
        kClass: KClass<DataFamilyType>
    ) {
        centralMap[key] = value
    }


    override fun <DataFamilyType : DataModelMarker, Type : DataFamilyType?> getValue(
        key: String,
        serializer: KSerializer<Type>,
        dataFamilyKType: KType,
        kClass: KClass<DataFamilyType>
    ): Type? {
        if (centralMap.containsKey(key) == false) {
            throw ValueNotPresentInStorageException(key)
        }
        // This is an unchecked cast, so a value stored under another type is not caught here but
        // only where the caller uses it.
        return centralMap[key] as Type?
    }

    override fun storeStringValue(key: String, value: String?) {
        centralMap[key] = value;
    }

    override fun getStringValue(key: String): String {
        if (centralMap.containsKey(key) == false) {
            throw ValueNotPresentInStorageException(key)
        }
        return centralMap[key] as String;
    }

    override suspend fun clearAllData() {
        centralMap.clear()
    }

    override suspend fun syncToStorageImmediately(forceSync: Boolean, blockUntilDone: Boolean) {

    }
}
