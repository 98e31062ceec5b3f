/*
 * Builds the `EncryptedWhenStored` delegate for a `HashedData` property, mirroring the sync-state
 * provider. Kotlin calls `provideDelegate` for each `by` declaration. It hands the persistor,
 * initial value, type info for `HashedData` and `HashedData?`, the owner, the property and the
 * serializers to the new delegate.
 */
package com.evrinor.memento.client.common.component.sync

import com.evrinor.common.components.CustomPersistorSerializerAndDeserializer
import com.evrinor.common.components.EncryptedWhenStored
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.crypto.ppe.hash.HashedData
import io.ktor.util.reflect.typeInfo
import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer

/**
 * Creates the encrypted persisted delegate for the stored sync state hash.
 */
class SyncStateHashDelegateProvider<T, D>(
    private val persistor: EncryptionPersistor,
    private val initialValue: () -> HashedData?,
    private val customSerialization: CustomPersistorSerializerAndDeserializer<HashedData?>?,
    private val specificSerializer: KSerializer<*>?
) : PropertyDelegateProvider<Any?,
        EncryptedWhenStored<HashedData, HashedData?>> {

    /**
     * Runs once when the delegated property is initialised, and receives the owning object and the
     * property.
     */
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): EncryptedWhenStored<HashedData, HashedData?> {
        // Both type infos are reified for `HashedData` at this call. The serializer is cast
        // without a runtime type check to `KSerializer<HashedData?>?`.
        return EncryptedWhenStored(
            persistor,
            initialValue,
            typeInfo<HashedData>(),
            typeInfo<HashedData?>(),
            thisRef,
            property,
            customSerialization,
            specificSerializer = specificSerializer as KSerializer<HashedData?>?
        )
    }
}
