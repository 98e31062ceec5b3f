/*
 * Pairs a serializer from Type to nullable String with a deserializer from nullable String back to
 * Type.
 */
package com.evrinor.common.components

data class CustomPersistorSerializerAndDeserializer<Type>(
    val serializer: (Type)-> String?,
    val deserializer: (String?) -> Type
)
