package com.evrinor.utils.storage

import kotlinx.serialization.json.Json

/**
 * A store of string values by string key. Values are usually JSON, written with providedJson().
 */
interface KeyValueStorage {
    fun providedJson(): Json
    fun storeString(key: String, value: String)
    fun loadString(key: String): String?
    /**
     * Throws KeyNotPresentException when the key holds no value.
     */
    fun loadStringOrThrow(key: String): String
    fun isKeyPresent(key: String): Boolean
    fun removeKey(key: String)
    fun getAllKeys(): Set<String>
    fun clearStorage()
}

/**
 * A KeyValueStorage that encrypts each value before it reaches the disk.
 */
interface EncryptedKeyValueStorage : KeyValueStorage

class KeyNotPresentException(val key: String) : RuntimeException("No value stored under key $key")
