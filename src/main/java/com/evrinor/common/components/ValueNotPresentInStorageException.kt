package com.evrinor.common.components

/**
 * Nothing is stored under the key.
 */
class ValueNotPresentInStorageException(key: String) : RuntimeException("No value stored under $key")

/**
 * The name under which an object's values are stored: its simple class name.
 */
object PlatformClassNameProvider {
    fun provideClassName(thisRef: Any): String = thisRef::class.simpleName ?: thisRef::class.java.name
}
