/*
 * Persists string values as one JSON-encoded file per key in a folder under the config directory,
 * mirrored by an in-memory map. Construction creates the folder and loads every ".kvstorage" file
 * into the map. Reads come only from the map, while store, remove and clear update both the map
 * and the disk.
 */
package com.evrinor.utils.storage

import com.evrinor.utils.ConfigUtil
import java.io.File
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class SlowKeyValueStorage(
    name: String,
    val json: Json,
    customStorageName: String? = null
) : KeyValueStorage {

    private val storageFolder: File
    val entries: MutableMap<String, String>

    init {
        val mementoConfigFolder = if (customStorageName != null) {
            ConfigUtil.getConfigFolder("evrinor-$customStorageName")
        } else {
            ConfigUtil.getConfigFolder("memento")
        }
        // For name "settings" the folder is "settings-kvstorage" inside the chosen config folder.
        storageFolder = File(mementoConfigFolder, "$name-kvstorage")
        storageFolder.mkdir()

        entries = if (!storageFolder.exists()) {
            mutableMapOf()
        } else {
            // listFiles returns null when the path is not a readable directory, which ends in the
            // RuntimeException.
            storageFolder.listFiles()?.filter {
                it.name.endsWith(".kvstorage")
            }?.associate {
                val content = json.decodeFromString(String.serializer(), it.readText())
                // "token.kvstorage" becomes key "token".
                it.name.dropLast(".kvstorage".length) to content
            }?.toMutableMap() ?: throw RuntimeException("Storage doesnt exist")
        }
    }

    override fun providedJson(): Json {
        return json
    }

    override fun storeString(key: String, value: String) {
        val storageFile = File(storageFolder, "$key.kvstorage")
        if (!storageFile.exists()) {
            storageFile.createNewFile()
        }
        entries[key] = value
        storageFile.writeText(json.encodeToString(String.serializer(), value))
    }



    override fun loadString(key: String): String? {
        return entries[key]
    }

    override fun loadStringOrThrow(key: String) : String {
        return entries[key] ?: throw KeyNotPresentException(key)

    }

    override fun isKeyPresent(key: String): Boolean {
        return entries[key] != null
    }

    override fun removeKey(key: String) {
        entries.remove(key)
        val storageFile = File(storageFolder, "$key.kvstorage")
        storageFile.delete()
    }

    override fun getAllKeys(): Set<String> {
        // The returned set is a live view of the map's keys, so later stores and removals show
        // through it.
        return entries.keys
    }


    override fun clearStorage() {
        entries.clear()
        storageFolder.deleteRecursively()
        storageFolder.mkdir()
    }
}
