/*
 * Keeps values in an in-memory map and persists them encrypted into a key-value storage. A store
 * only updates the map and marks the entry dirty. The background loop started in init, the
 * shutdown listener and explicit sync calls later write each dirty entry: they serialize it to
 * JSON, encrypt it with XChaCha20-Poly1305 under the app lock manager's in-memory key and store
 * the wrapper. Reads return the map value when present; otherwise they decrypt from storage, and
 * typed reads cache the result as clean. Construction also moves entries out of the old unnamed
 * storage and registers a listener that re-encrypts stored entries when the access key changes.
 */
package com.evrinor.common.client.components

import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.components.ValueNotPresentInStorageException
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionNonce
import com.evrinor.crypto.ppe.aead.SymmetricEncryptedData
import com.evrinor.crypto.ppe.utils.AssociatedData
import com.evrinor.crypto.ppe.utils.cryptoJson
import com.evrinor.kotlin.crypto.aead.AeadCorrupedOrTamperedDataException
import com.evrinor.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.evrinor.kotlin.crypto.aead.crypto_aead_xchacha20poly1305_ietf_NPUBBYTES
import com.evrinor.kotlin.crypto.util.LibsodiumRandom
import com.evrinor.kotlin.crypto.util.decodeFromUByteArray
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.storage.KeyValueStorage
import com.evrinor.utils.versioning.DataModelMarker
import com.evrinor.utils.versioning.NullableVersionedSerializer
import com.evrinor.utils.versioning.VersionedSerializer
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Data is always encrypted with the in-memory key of the app lock manager.
 *
 * SYNC_TO_STORAGE_INTERVAL determines the interval at which pending entries are synced to storage.
 *
 */
class EncryptionPersistorImpl(val appLockManager: AppLockManager,
                              val oldDeprecatedUnnamedStorage: KeyValueStorage,
                              val namedStorage: KeyValueStorage,
                              val json: Json,
                              val shutdownNotifier: ShutdownNotifier) : EncryptionPersistor() {

    companion object {
        val logger = LoggerFactory.createLogger("EncryptionPersistorImpl")
        /**
         * Milliseconds passed to delay, so the background loop syncs dirty entries about every 10
         * seconds.
         */
        const val SYNC_TO_STORAGE_INTERVAL = 10_000L
    }



    /**
     * One cached value with the serializer that writes it; shouldSync means it is not yet written
     * to namedStorage. Equality is by content, which the conditional replace in syncToStorageInner
     * relies on.
     */
    data class PersistorEntry(val objectToPersist: Any?,
                              val serializer: KSerializer<*>,
                              val shouldSync: Boolean)
    /**
     * Cache and write buffer keyed by storage key, read and written both by callers and by sync
     * coroutines.
     */
    val centralMap: MutableMap<String, PersistorEntry> = ConcurrentHashMap()
    /**
     * With Unconfined, each launch runs in the calling thread until its first suspension, then
     * resumes wherever that suspension completes.
     */
    val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Held by syncToStorageInner and by the re-key pass, so a sync and a re-key never interleave
     * their writes to namedStorage.
     */
    val accessMutex = Mutex()

    init {
        val skipKeys = setOf("codeSet", "unsafeKeyKey")
        /**
         * Each key is copied to namedStorage before it is removed, so an interruption mid-loop
         * leaves a key in both storages rather than in neither.
         */
        val oldStorageKeys = oldDeprecatedUnnamedStorage.getAllKeys().filter { it !in skipKeys }
        if (oldStorageKeys.isNotEmpty()) {
            logger.debug("Migrating from unnamed storage")
            oldStorageKeys.forEach {
                val entry = oldDeprecatedUnnamedStorage.loadString(it)!!
                namedStorage.storeString(it, entry)
                oldDeprecatedUnnamedStorage.removeKey(it)
            }
            // Values are moved verbatim, with no re-encryption. The skipped keys belong to the app
            // lock (AppUnlockCodeMechanism reads "codeSet" here) and stay.
            logger.debug("Migration done")
        }

        /**
         * The shutdown path waits until every dirty entry is stored; clean entries are not
         * rewritten because forceSync is false.
         */
        shutdownNotifier.listenForShutdown {
            logger.debug("Got shutdown notification syncing immediately")
            syncToStorageImmediately(forceSync = false, blockUntilDone = true)
        }

        /**
         * Every entry in namedStorage is decrypted with oldKey and encrypted again with newKey.
         * Pending entries in centralMap are not touched; they use whatever getInMemoryKey returns
         * when they next sync.
         */
        appLockManager.listenForAccessCodeChange { oldKey, newKey ->
            coroutineScope.launch {
                // Waits for any running sync, so no entry is stored under one key while this pass
                // reads it expecting the other.
                accessMutex.withLock {
                    val allKeys = namedStorage.getAllKeys()
                    for (entryKey in allKeys) {
                        // The stored form is the wrapper JSON (ciphertext, associated data bytes
                        // and nonce), decoded with the storage's own Json rather than json or
                        // cryptoJson.
                        val entryEncryptedWithOldKey =  namedStorage.providedJson().decodeFromString<SymmetricAuthenticatedEncryptionData<String, NoAssociatedData>?>(namedStorage.loadString(entryKey)!!)!!
                        try {

                            val decryptedByteArray = AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                                entryEncryptedWithOldKey.encryptedData.data,
                                entryEncryptedWithOldKey.associatedData.data,
                                entryEncryptedWithOldKey.nonce.read(),
                                oldKey.data
                            )
                            // The plaintext is a JSON string literal holding the value's JSON;
                            // re-keying carries that inner JSON over unchanged and never uses the
                            // value's serializer.
                            val decryptedEntry = cryptoJson.decodeFromString(String.serializer(), decryptedByteArray.decodeFromUByteArray())
                            // Associated data is decoded as well, the result is not needed
                            cryptoJson.decodeFromString(NoAssociatedData.serializer(), entryEncryptedWithOldKey.associatedData.data.decodeFromUByteArray())

                            val preparedData = cryptoJson.encodeToString(String.serializer(), decryptedEntry).encodeToUByteArray()
                            val preparedAssociatedData = cryptoJson.encodeToString(NoAssociatedData.serializer(), NoAssociatedData).encodeToUByteArray()
                            // A new random nonce of the XChaCha20-Poly1305 size is drawn for each
                            // encryption; the old nonce is not reused.
                            val nonce = SymmetricAuthenticatedEncryptionNonce(LibsodiumRandom.buf(crypto_aead_xchacha20poly1305_ietf_NPUBBYTES))
                            val entryEncryptedWithNewKey = SymmetricAuthenticatedEncryptionData<String, NoAssociatedData>(
                                SymmetricEncryptedData(AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(preparedData, preparedAssociatedData, nonce.use(), newKey.data)),
                                AssociatedData(preparedAssociatedData),
                                nonce
                            )

                            // Overwrites the same key, so after the pass each entry that decrypted
                            // can be read only with newKey.
                            namedStorage.storeString(entryKey, namedStorage.providedJson().encodeToString(entryEncryptedWithNewKey))
                        } catch (e: AeadCorrupedOrTamperedDataException) {
                            // Entry could not be decrypted with the old key, skip it
                            logger.debug("Failed to re-key $entryKey")
                        }
                    }
                    logger.debug("Done upgrading")
                }
            }
        }

        /**
         * Runs as long as coroutineScope lives. Each round waits 10,000 ms, then starts a
         * non-forced sync without waiting for it.
         */
        coroutineScope.launch {
            while (true) {
                delay(SYNC_TO_STORAGE_INTERVAL)
                syncToStorageImmediately(false, false)
            }
        }

    }

    /**
     * Nothing reaches namedStorage until a sync; dataFamilyKType and kClass are not used here.
     */
    override fun <DataFamilyType : DataModelMarker, Type : DataFamilyType?> storeValue(
            key: String,
            value: Type,
            serializer: KSerializer<Type>,
            dataFamilyKType: KType,
            kClass: KClass<DataFamilyType>) {
        centralMap[key] = PersistorEntry(value, serializer, true)
    }

    override fun <DataFamilyType : DataModelMarker, Type : DataFamilyType?> getValue(
            key: String,
            serializer: KSerializer<Type>,
            dataFamilyKType: KType,
            kClass: KClass<DataFamilyType>): Type? {

        // A cache hit wins even when the cached value is null or not yet synced, so readers see
        // the latest store.
        val objectToReturn = if (centralMap.containsKey(key)) {
            // Unchecked cast: a mismatching Type surfaces only where the caller uses the value.
            return centralMap[key]!!.objectToPersist as Type?
        } else if (namedStorage.isKeyPresent(key)) {
            val loaded = namedStorage.loadString(key)!!
            val encrypted = namedStorage.providedJson().decodeFromString<SymmetricAuthenticatedEncryptionData<String, NoAssociatedData>?>(loaded)!!
            // Decryption fails with the AEAD exception when the in-memory key differs from the one
            // the entry was written with; it is not caught here.
            val decryptedByteArray = AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                encrypted.encryptedData.data,
                encrypted.associatedData.data,
                encrypted.nonce.read(),
                appLockManager.getInMemoryKey().data
            )
            // Two decoding layers: cryptoJson unwraps the string literal, then json decodes the
            // value's JSON with the caller's serializer.
            val decrypted = cryptoJson.decodeFromString(String.serializer(), decryptedByteArray.decodeFromUByteArray())
            // Associated data is decoded as well, the result is not needed
            cryptoJson.decodeFromString(NoAssociatedData.serializer(), encrypted.associatedData.data.decodeFromUByteArray())
            val decoded = json.decodeFromString(serializer, decrypted)
            // Cached as clean, so later syncs skip it unless they are forced or the key is stored
            // again.
            centralMap[key] = PersistorEntry(decoded, serializer, false)
            decoded
        } else {
            throw ValueNotPresentInStorageException(key)
        }
        return objectToReturn

    }

    override fun storeStringValue(key: String, value: String?) {

        // Uses the nullable String serializer, so a null value syncs as the JSON literal null.
        centralMap[key] = PersistorEntry(value, String.serializer().nullable, true)
    }

    override fun getStringValue(key: String): String? {
        // The lookup matches getValue, but a value loaded from storage is not put into centralMap,
        // so each such read decrypts again.
        val objectToReturn = if (centralMap.containsKey(key)) {
            println("Not present in map $key")
            centralMap[key]!!.objectToPersist as String?
        } else if (namedStorage.isKeyPresent(key)) {
            val loaded = namedStorage.loadString(key)!!

            val entry = namedStorage.providedJson().decodeFromString<SymmetricAuthenticatedEncryptionData<String, NoAssociatedData>?>(loaded)!!
            val decryptedByteArray = AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                entry.encryptedData.data,
                entry.associatedData.data,
                entry.nonce.read(),
                appLockManager.getInMemoryKey().data
            )
            val decryptedString = cryptoJson.decodeFromString(String.serializer(), decryptedByteArray.decodeFromUByteArray())
            // Associated data is decoded as well, the result is not needed
            cryptoJson.decodeFromString(NoAssociatedData.serializer(), entry.associatedData.data.decodeFromUByteArray())
            val decoded = json.decodeFromString<String?>(String.serializer().nullable, decryptedString)
            decoded
        } else {
            throw ValueNotPresentInStorageException(key)
        }
        return objectToReturn
    }

    internal fun clearMemory() {
        logger.debug("Clearing memory in persistor")
        centralMap.clear()
    }

    /**
     * Memory is cleared first, so no pending entry is left to be written back after the storages
     * are emptied.
     */
    override suspend fun clearAllData() {
        logger.debug("Clearing all data in persistor")
        clearMemory()
        logger.debug("Resetting app lock")
        appLockManager.reset()
        logger.debug("Preparing to clear storage in persistor")
        oldDeprecatedUnnamedStorage.clearStorage()
        namedStorage.clearStorage()
        logger.debug("Forcing sync")
        syncToStorageImmediately(true)
    }

    private suspend fun syncToStorageInner(forceSync: Boolean) {
        accessMutex.withLock {
            // Iterates a snapshot, so stores made during the pass do not disturb the loop.
            for (mapEntry in centralMap.toMap()) {
                // forceSync rewrites clean entries too, each with a new nonce and the current key.
                if (mapEntry.value.shouldSync || forceSync) {
                    logger.debug("Syncing ${mapEntry.key} to storage")
                    val objectToPersist = mapEntry.value.objectToPersist
                    val serializer = mapEntry.value.serializer
                    // A DataModelMarker value must use a versioned serializer. Otherwise the
                    // exception ends the whole pass and later entries stay dirty; withLock still
                    // releases the mutex.
                    if (objectToPersist is DataModelMarker && serializer !is VersionedSerializer<*, *> && serializer !is NullableVersionedSerializer<*, *>) {
                        throw RuntimeException("Serializing without versioned serializer! $serializer Entry $mapEntry Object: ${mapEntry.value.objectToPersist}")
                    }
                    @Suppress("UNCHECKED_CAST")
                    val entry = json.encodeToString<Any?>(serializer as KSerializer<Any?>, objectToPersist)
                    // Read per entry, so each entry uses the key in force at that moment.
                    val inMemoryKey = appLockManager.getInMemoryKey()
                    // Example: storeStringValue(k, "abc") makes entry the JSON text "abc" with
                    // quotes; cryptoJson wraps that in a second string literal, whose bytes become
                    // the plaintext.
                    val preparedData = cryptoJson.encodeToString(String.serializer(), entry).encodeToUByteArray()
                    // The encoded NoAssociatedData object is authenticated along with the
                    // ciphertext and stored beside it.
                    val preparedAssociatedData = cryptoJson.encodeToString(NoAssociatedData.serializer(), NoAssociatedData).encodeToUByteArray()
                    val nonce = SymmetricAuthenticatedEncryptionNonce(LibsodiumRandom.buf(crypto_aead_xchacha20poly1305_ietf_NPUBBYTES))
                    val encryptedObject = SymmetricAuthenticatedEncryptionData<String, NoAssociatedData>(
                        SymmetricEncryptedData(AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(preparedData, preparedAssociatedData, nonce.use(), inMemoryKey.data)),
                        AssociatedData(preparedAssociatedData),
                        nonce
                    )
                    namedStorage.storeString(mapEntry.key, namedStorage.providedJson().encodeToString<SymmetricAuthenticatedEncryptionData<String, NoAssociatedData>>(encryptedObject))
                    // A copy of the map is iterated. The entry is marked clean only if it was not
                    // replaced by a newer value in the meantime.
                    centralMap.replace(mapEntry.key, mapEntry.value, mapEntry.value.copy(shouldSync = false))
                }
            }
        }


    }

    /**
     * With blockUntilDone the sync runs in the caller, which resumes once it is done. Otherwise a
     * coroutine is launched and the call returns, though Unconfined runs that coroutine in this
     * thread until it first suspends, for instance on the mutex.
     */
    override suspend fun syncToStorageImmediately(forceSync: Boolean, blockUntilDone: Boolean) {
        if (blockUntilDone) {
            syncToStorageInner(forceSync)
        } else {
            coroutineScope.launch {
                syncToStorageInner(forceSync)
            }
        }
    }
}
