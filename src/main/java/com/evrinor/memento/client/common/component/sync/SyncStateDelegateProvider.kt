/*
 * Builds the `EncryptedWhenStored` delegate for a `MementoUserSyncState` property when Kotlin
 * resolves a `by` declaration that uses this provider. It passes on the persistor, the
 * initial-value lambda, runtime type info for the non-null and nullable state types, the owning
 * object and the property, and the optional custom and specific serializers.
 */
package com.evrinor.memento.client.common.component.sync

import com.evrinor.common.components.CustomPersistorSerializerAndDeserializer
import com.evrinor.common.components.EncryptedWhenStored
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.memento.common.usecase.user.MementoUserSyncState
import io.ktor.util.reflect.typeInfo
import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer

/**
 * Creates the encrypted persisted delegate for the stored sync state.
 */
class SyncStateDelegateProvider<T, D>(
    private val persistor: EncryptionPersistor,
    private val initialValue: () -> MementoUserSyncState?,
    private val customSerialization: CustomPersistorSerializerAndDeserializer<MementoUserSyncState?>?,
    private val specificSerializer: KSerializer<*>?
) : PropertyDelegateProvider<Any?,
        EncryptedWhenStored<MementoUserSyncState, MementoUserSyncState?>> {

    /**
     * Kotlin calls this once for each property declared `by` an instance of this provider, when
     * that property is initialised.
     */
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): EncryptedWhenStored<MementoUserSyncState, MementoUserSyncState?> {
        // `typeInfo` is reified here, so both type infos always describe `MementoUserSyncState`.
        // The `KSerializer<*>` is cast without a runtime check, so a serializer for another type
        // is not caught here.
        return EncryptedWhenStored(
            persistor,
            initialValue,
            typeInfo<MementoUserSyncState>(),
            typeInfo<MementoUserSyncState?>(),
            thisRef,
            property,
            customSerialization,
            specificSerializer = specificSerializer as KSerializer<MementoUserSyncState?>?
        )
    }
}
