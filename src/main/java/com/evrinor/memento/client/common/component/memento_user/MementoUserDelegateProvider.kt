/*
 * Supplies an EncryptedWhenStored delegate that keeps a MementoUser through the given
 * EncryptionPersistor. provideDelegate runs once when the delegated property is initialised,
 * before any read or write. It passes along the owning object and property, the initial-value
 * factory, the optional custom serialization and fixed type information for MementoUser.
 */
package com.evrinor.memento.client.common.component.memento_user

import com.evrinor.common.components.CustomPersistorSerializerAndDeserializer
import com.evrinor.common.components.EncryptedWhenStored
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.memento.common.model.MementoUser

import io.ktor.util.reflect.typeInfo

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

import kotlinx.serialization.KSerializer

internal class MementoUserDelegateProvider  (
    private val persistor: EncryptionPersistor,
    private val initialValue: () -> MementoUser?,
    private val customSerialization: CustomPersistorSerializerAndDeserializer<MementoUser?>? = null,
    private val specificSerializer: KSerializer<*>
) : PropertyDelegateProvider<Any?, EncryptedWhenStored<MementoUser, MementoUser?>> {
    /**
     * The non-null type goes in as the data family and the nullable type as the value type. The
     * serializer is cast unchecked to KSerializer<MementoUser?>, so the caller must supply one
     * that handles nullable MementoUser values.
     */
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): EncryptedWhenStored<MementoUser, MementoUser?> = EncryptedWhenStored(
        encryptionPersistor = persistor,
        initialValue = initialValue,
        dataFamilyTypeInfo = typeInfo<MementoUser>(),
        typeInfo = typeInfo<MementoUser?>(),
        thisRef = thisRef,
        property = property,
        customSerialization = customSerialization,
        specificSerializer = specificSerializer as KSerializer<MementoUser?>,
    )

}
