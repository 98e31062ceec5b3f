/*
 * Builds the property delegate that keeps a UserSawRationaleHolder encrypted in storage through an
 * EncryptionPersistor. Kotlin calls provideDelegate once, when a property declared with `by` this
 * provider is set up. It packs the persistor, the initial-value lambda, the optional custom
 * serialization and serializer, and reflected type information into an EncryptedWhenStored, which
 * then serves the property's reads and writes.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.components.CustomPersistorSerializerAndDeserializer
import com.evrinor.common.components.EncryptedWhenStored
import com.evrinor.common.components.EncryptionPersistor
import io.ktor.util.reflect.typeInfoImpl
import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.serialization.KSerializer

class EncryptedRationaleDelegateProvider<T, D>(
    val persistor: EncryptionPersistor,
    private val initialValue: () -> IdentitySubMachine.UserSawRationaleHolder,
    val customSerialization: CustomPersistorSerializerAndDeserializer<IdentitySubMachine.UserSawRationaleHolder>? = null,
    val specificSerializer: KSerializer<*>? = null
) : PropertyDelegateProvider<Any?, EncryptedWhenStored<IdentitySubMachine.UserSawRationaleHolder, IdentitySubMachine.UserSawRationaleHolder>> {

    /**
     * javaType is an experimental stdlib API, so this opt-in is needed for the typeInfoImpl calls
     * below.
     */
    @OptIn(ExperimentalStdlibApi::class)
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): EncryptedWhenStored<IdentitySubMachine.UserSawRationaleHolder, IdentitySubMachine.UserSawRationaleHolder> {
        val typeClass = IdentitySubMachine.UserSawRationaleHolder::class
        val dataClass = IdentitySubMachine.UserSawRationaleHolder::class
        // The stored type and the data-family type are the same class here, so both TypeInfo
        // objects describe UserSawRationaleHolder.
        val type = typeOf<IdentitySubMachine.UserSawRationaleHolder>()
        val dataType = typeOf<IdentitySubMachine.UserSawRationaleHolder>()
        // At runtime the cast of specificSerializer only checks that the value is a KSerializer,
        // because the type argument is erased; a null serializer stays null.
        return EncryptedWhenStored(
            encryptionPersistor = persistor,
            initialValue = initialValue,
            typeInfo = typeInfoImpl(type.javaType, typeClass, type),
            dataFamilyTypeInfo = typeInfoImpl(dataType.javaType, dataClass, dataType),
            thisRef = thisRef,
            property = property,
            customSerialization = customSerialization,
            specificSerializer = specificSerializer as? KSerializer<IdentitySubMachine.UserSawRationaleHolder>

        )
    }
}
