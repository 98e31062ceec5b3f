/*
 * Keeps string values encrypted with XChaCha20-Poly1305, one JSON file per key in a config folder,
 * plus a decrypted in-memory map of every entry. On construction the folder is created, the
 * storage key is obtained by prepareEncryptionKey, and every ".kvstorage" file is decrypted into
 * entries. After that, reads come only from the map, while writes and removals update both the map
 * and the file. The key is kept in the OS keyring, either plain or TPM-encrypted; with a TPM but
 * no keyring it is kept TPM-encrypted in a file beside an IV file. clearStorage deletes files and
 * the keyring entry, then generates a fresh key.
 */
package com.evrinor.common.util.storage

import com.github.javakeyring.BackendNotSupportedException
import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionNonce
import com.evrinor.crypto.ppe.aead.SymmetricEncryptedData
import com.evrinor.crypto.ppe.utils.AssociatedData
import com.evrinor.crypto.ppe.utils.cryptoJson
import com.evrinor.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.evrinor.kotlin.crypto.aead.crypto_aead_xchacha20poly1305_ietf_NPUBBYTES
import com.evrinor.kotlin.crypto.util.LibsodiumRandom
import com.evrinor.kotlin.crypto.util.decodeFromUByteArray
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import com.evrinor.utils.ConfigUtil
import com.evrinor.utils.conversion.toBase64String
import com.evrinor.utils.conversion.ubyteArrayFromBase64String
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.storage.EncryptedKeyValueStorage
import com.evrinor.utils.storage.KeyNotPresentException
import java.io.File
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import tss.TpmException

/**
 * Encrypted key/value storage, one file per key. Good enough for a couple of key/value pairs, like a generic settings/preferences storage.
 */
class EncryptedSlowKeyValueStorage(val name: String, val json: Json, val customName: String? = null): EncryptedKeyValueStorage {

    /**
     * Folder named "<name>-encrypted-kvstorage"; it holds the ".kvstorage" entry files and the
     * ".direct" key and IV files.
     */
    private val storageFolder: File
    /**
     * Decrypted values by key, filled once in init; loads read only this map, so files changed on
     * disk by another instance are not seen here.
     */
    val entries: MutableMap<String, String>
    /**
     * A var because clearStorage replaces it with a newly generated key.
     */
    var encryptionKey: SymmetricAuthenticatedEncryptionKey

    init {

        // With a customName the config folder is "evrinor-<customName>", otherwise "memento";
        // keyring names and key file names follow the same split.
        val mementoConfigFolder  = if (customName != null) {
            ConfigUtil.getConfigFolder("evrinor-$customName")
        } else {
            ConfigUtil.getConfigFolder("memento")
        }

        storageFolder = File(mementoConfigFolder, "$name-encrypted-kvstorage")
        // mkdir creates only this last level and is a no-op if the folder already exists.
        storageFolder.mkdir()

        // The key must be ready before entries is built, because every stored file is decrypted
        // with it below.
        encryptionKey = prepareEncryptionKey()

        logger.debug("Encrypted slow key value storage $name complete.")

        // If the folder still does not exist, the storage starts empty instead of failing.
        entries = if (!storageFolder.exists()) {
            mutableMapOf()
        } else {
            // listFiles returns null on an I/O error, which ends in the RuntimeException below;
            // the ".direct" key files are skipped by the suffix filter.
            storageFolder.listFiles()?.filter { it.name.endsWith(".kvstorage") }
                ?.associate {
                    // Each file holds the JSON of nonce, ciphertext and associated data written by
                    // storeString, read with the same serializer pair.
                    val encryptedContent = json.decodeFromString(SymmetricAuthenticatedEncryptionData.serializer(String.serializer(), NoAssociatedData.serializer()), it.readText())

                    //Decrypt with the storage key, the payload and the associated data are Json encoded
                    val decryptedByteArray = AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                        encryptedMessage = encryptedContent.encryptedData.data,
                        associatedData = encryptedContent.associatedData.data,
                        publicNonce = encryptedContent.nonce.read(),
                        key = encryptionKey.data
                    )

                    // The plaintext is itself a JSON string, so it is decoded once more; a stored
                    // value abc was encrypted as the bytes of "abc" with quotes.
                    val preparedData = cryptoJson.decodeFromString(String.serializer(), decryptedByteArray.decodeFromUByteArray())
                    val preparedAssociatedData = cryptoJson.decodeFromString(NoAssociatedData.serializer(), encryptedContent.associatedData.data.decodeFromUByteArray())
                    val decryptedContent = Pair(
                        preparedData,
                        preparedAssociatedData
                    ).first
                    // dropLast(10) strips the 10 characters of ".kvstorage", so "token.kvstorage"
                    // becomes the key "token".
                    it.name.dropLast(10) to decryptedContent
                }?.toMutableMap() ?: throw RuntimeException("Storage doesnt exist")
        }
    }


    /**
     * Returns null when no keyring backend exists or on any PasswordAccessException. Service is
     * customName or "memento", account "<customName>-<env>-jvm-<name>" or "<env>-jvm-<name>";
     * store and delete use the same names.
     */
    fun getOsKeyringPart(): String? {
        return keyring?.run {
            try {
                if (customName != null) {
                    getPassword(customName, "$customName-${selectedEnvironment}-jvm-$name")
                } else {
                    getPassword("memento", "${selectedEnvironment}-jvm-$name")
                }

            } catch (_: PasswordAccessException) {
                //Mostly PasswordNotFound, but there may be other issues
                null
            }
        }
    }

    /**
     * Does nothing when keyring is null, so callers check keyring first if the key must actually
     * be stored.
     */
    @Throws(PasswordAccessException::class)
    fun storeOsKeyringPart(key: String) {
        if (customName == null) {
            logger.debug("Keystore created")
            keyring?.setPassword("memento", "${selectedEnvironment}-jvm-$name", key)
            logger.debug("Key stored in keyring")

        } else {
            logger.debug("Keystore created")
            keyring?.setPassword(customName, "$customName-${selectedEnvironment}-jvm-$name", key)
            logger.debug("Key stored in keyring")
        }
    }

    /**
     * Removes the entry under the same service and account as getOsKeyringPart; a missing keyring
     * makes it a no-op.
     */
    fun deleteOsKeyringPart() {
        if (customName != null) {
            keyring?.deletePassword(customName, "$customName-${selectedEnvironment}-jvm-$name")
        } else {
            keyring?.deletePassword("memento", "${selectedEnvironment}-jvm-$name")
        }
    }

    /**
     * Finds or creates the storage key from three inputs: the keyring part, the TPM IV file and
     * the no-keyring key file. Each combination maps to one source, and combinations that cannot
     * be decrypted throw.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun prepareEncryptionKey(): SymmetricAuthenticatedEncryptionKey {
        // Needed after clearStorage, which deletes the whole folder before calling this.
        if (!storageFolder.exists()) {
            storageFolder.mkdir()
        }

        val osKeyringPart = getOsKeyringPart()
        // With a customName the file names also carry the name and environment.
        val tpmEncryptionKeyInitializationVectorFile = if (customName != null) {
            File("${storageFolder.path}/${customName}-$selectedEnvironment-${TPM_ENCRYPTION_KEY_INITAILIZATION_VECTOR_KEY}.direct")
        } else {
            File("${storageFolder.path}/${TPM_ENCRYPTION_KEY_INITAILIZATION_VECTOR_KEY}.direct")
        }

        val noOsKeyringKeyFile = if (customName != null) {
            File("${storageFolder.path}/${customName}-$selectedEnvironment-${NO_OS_KEYRING_ENCRYPTED_KEY_FILE}.direct")
        } else {
            File("${storageFolder.path}/${NO_OS_KEYRING_ENCRYPTED_KEY_FILE}.direct")
        }

        val tpmEncryptionKeyInitializationVectorBase64 =
            if (tpmEncryptionKeyInitializationVectorFile.exists()) tpmEncryptionKeyInitializationVectorFile.readText() else null

        val noOsKeyringKey = if (noOsKeyringKeyFile.exists()) {
            noOsKeyringKeyFile.readText()
        } else {
            null
        }

        // The key source is chosen from three inputs: the keyring part, the IV file and the
        // no-keyring key file. When all three are absent and no entry is stored yet, a new key is
        // generated and stored.
        return if (tpmEncryptionKeyInitializationVectorBase64 == null && osKeyringPart == null && noOsKeyringKey == null) {
            //No encryption key present, TPM not (or never) used, so we generate it
            //Or it is a fresh storage. Entries stored before are read only with their own key, so a
            //keyring lookup that failed (not only for a missing password) must not replace it.
            if (storageFolder.listFiles()?.any { it.name.endsWith(".kvstorage") } == true) {
                // The check runs before anything is stored, so the keyring and key files stay
                // untouched when it throws.
                throw RuntimeException("No key found for the stored entries")
            }
            logger.debug("No key found, generating new key")
            val randomKey = SymmetricAuthenticatedEncryptionKey.randomKey()
            if (TpmSupport.isTpmPresent()) {
                try {
                    logger.debug("TPM present, attempting to encrypt new key")
                    // The 16 random bytes are passed to the TPM with the key and saved in the IV
                    // file, since decryption needs the same IV.
                    val initializationVector = LibsodiumRandom.buf(16)
                    val randomKeyEncrypted =
                        TpmSupport.encryptData(randomKey.data, initializationVector)
                    logger.debug("TPM encrypted key.")

                    // Only this TPM-encrypted form of the key is ever written to a file; without a
                    // TPM the key needs the keyring.
                    if (keyring != null) {
                        storeOsKeyringPart(randomKeyEncrypted.toBase64String())
                    } else {
                        logger.warn("We don't have access to OS keyring")
                        noOsKeyringKeyFile.writeText(randomKeyEncrypted.toBase64String())
                    }

                    if (!tpmEncryptionKeyInitializationVectorFile.exists()) {
                        tpmEncryptionKeyInitializationVectorFile.createNewFile()
                    }
                    // The IV file is written after the key, and its presence later tells the
                    // loader that the keyring part is TPM-encrypted.
                    tpmEncryptionKeyInitializationVectorFile.writeText(
                        initializationVector.toBase64String()
                    )
                    logger.debug("Encrypted KEY and IV stored.")
                } catch (exception: TpmException) {
                    // No IV file is written on this path, so the next load takes the keyring part
                    // as a plain key.
                    logger.debug("Tpm key generation failed, falling back to OS keyring")
                    if (keyring == null) {
                        logger.error("We don't have access to keyring, and the TPM failed!")
                        throw RuntimeException("Cannot securely store encryption key")
                    }
                    storeOsKeyringPart(randomKey.data.toBase64String())
                }
            } else {
                //No TPM, fallback to keyring
                if (keyring != null) {
                    storeOsKeyringPart(randomKey.data.toBase64String())
                } else {
                    //We have no other way of storing keys
                    logger.error("We don't have access to keyring, nor the TPM!")
                    throw RuntimeException("Cannot securely store encryption key")
                }
            }
            randomKey
        } else if (tpmEncryptionKeyInitializationVectorBase64 != null && osKeyringPart == null && noOsKeyringKey != null) {
            if (!TpmSupport.isTpmPresent()) {
                throw RuntimeException("Tpm initialization vector present, but we can't access TPM!")
            }
            val tpmEncryptedNoOsKeyringKey = noOsKeyringKey.ubyteArrayFromBase64String()
            val tpmEncryptionKeyInitializationVector =
                tpmEncryptionKeyInitializationVectorBase64.ubyteArrayFromBase64String()
            val decryptedKey = TpmSupport.decryptData(
                tpmEncryptedNoOsKeyringKey,
                tpmEncryptionKeyInitializationVector
            )
            SymmetricAuthenticatedEncryptionKey(decryptedKey)
        } else if (tpmEncryptionKeyInitializationVectorBase64 != null && osKeyringPart == null && noOsKeyringKey == null) {
            // An IV alone leaves nothing to decrypt, so no key can be recovered.
            throw RuntimeException("Tpm initialization vector present, but no keyring or noKeyring key present!")
        } else if (osKeyringPart != null) {
            //Exists in the keyring, and in case of TPM encryption we can decrypt it (we need initialization token)
            if (TpmSupport.isTpmPresent()) {
                // With a TPM present, the keyring part is TPM-encrypted when the IV file exists.
                // Without the IV, the key was stored plain after a TPM failure.
                if (tpmEncryptionKeyInitializationVectorBase64 == null) {
                    // A TPM with no IV file means the key was stored plain after a TPM failure.
                    logger.debug("No initialization vector, key stored plain in keyring")
                    return SymmetricAuthenticatedEncryptionKey(osKeyringPart.ubyteArrayFromBase64String())
                }
                logger.debug("Key encrypted using TPM, trying to decrypt")
                // Any TpmException here becomes a RuntimeException with a fixed message.
                val decrypted = try {
                    val tpmEncryptedEncryptionKey = osKeyringPart.ubyteArrayFromBase64String()
                    val tpmEncryptionKeyInitializationVector =
                        tpmEncryptionKeyInitializationVectorBase64.ubyteArrayFromBase64String()
                    TpmSupport.decryptData(
                        tpmEncryptedEncryptionKey,
                        tpmEncryptionKeyInitializationVector
                    )

                } catch (exception: TpmException) {
                    throw RuntimeException("TPM decryption failed")
                }
                logger.debug("Decrypted key")
                SymmetricAuthenticatedEncryptionKey(decrypted)
            } else {
                // Without a TPM the keyring part is read as a plain Base64 key, whether or not an
                // IV file exists.
                logger.debug("No TPM, key stored in keyring retrieving")
                //keyring present, no TPM, simple case, just fetch the key
                SymmetricAuthenticatedEncryptionKey(osKeyringPart.ubyteArrayFromBase64String())
            }
        } else {
            // Reached only with no keyring part and no IV file but a no-keyring key file; in the
            // message, true means the value is missing.
            throw RuntimeException("Unexpected situation osKeyringPart: ${osKeyringPart == null} tpmEncryptionKeyInitializationVectorBase64: ${tpmEncryptionKeyInitializationVectorBase64 == null}")
        }
    }


    override fun providedJson(): Json {
        return json
    }

    /**
     * entries is updated before encryption and writing, so if either throws, this instance still
     * returns the value while the file lacks it.
     */
    override fun storeString(key: String, value: String) {
        // The file name is the key plus ".kvstorage", which init reverses with dropLast(10).
        val storageFile = File(storageFolder, "${key}.kvstorage")
        if (storageFile.exists().not()) {
            storageFile.createNewFile()
        }
        entries[key] = value
        //Value and associated data are Json encoded before encryption
        val preparedData = cryptoJson.encodeToString(String.serializer(), value).encodeToUByteArray()
        val preparedAssociatedData =
            cryptoJson.encodeToString(NoAssociatedData.serializer(), NoAssociatedData)
                .encodeToUByteArray()
        // Each write draws a new random nonce of the XChaCha20-Poly1305 public nonce size and
        // stores it in the file for decryption.
        val nonce =
            SymmetricAuthenticatedEncryptionNonce(LibsodiumRandom.buf(crypto_aead_xchacha20poly1305_ietf_NPUBBYTES))
        val encryptedValue = SymmetricAuthenticatedEncryptionData<String, NoAssociatedData>(
            SymmetricEncryptedData(
                AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(
                    message = preparedData,
                    associatedData = preparedAssociatedData,
                    publicNonce = nonce.use(),
                    key = encryptionKey.data
                )
            ),
            AssociatedData(preparedAssociatedData),
            nonce
        )
        // Serialized with the same serializer pair that init uses to read the files.
        val encodedEncryptedValue = json.encodeToString(
            SymmetricAuthenticatedEncryptionData.serializer(
                String.serializer(),
                NoAssociatedData.serializer()
            ), encryptedValue
        )

        // writeText replaces the whole file, so an earlier value for the key is overwritten.
        storageFile.writeText(encodedEncryptedValue)
    }

    /**
     * Served from memory; null when the key was never stored or was removed.
     */
    override fun loadString(key: String): String? {
        return entries[key]
    }

    override fun loadStringOrThrow(key: String): String {
        return entries[key] ?: throw KeyNotPresentException(key)
    }

    /**
     * Presence is judged from the map, not from the files.
     */
    override fun isKeyPresent(key: String): Boolean = entries[key] != null

    /**
     * A missing file is ignored, since the result of delete is not checked.
     */
    override fun removeKey(key: String) {
        entries.remove(key)
        val storageFile = File(storageFolder, "${key}.kvstorage")
        storageFile.delete()
    }

    /**
     * Returns the map's live key view, which changes with later stores and removals.
     */
    override fun getAllKeys(): Set<String> {
        return entries.keys
    }

    /**
     * Files and keyring entry are deleted first, so prepareEncryptionKey finds all three inputs
     * absent and no entry files, and generates a new key instead of reloading the old one.
     */
    override fun clearStorage() {
        entries.clear()
        storageFolder.deleteRecursively()
        deleteOsKeyringPart()
        encryptionKey = prepareEncryptionKey()
    }

    companion object {
        val logger = LoggerFactory.createLogger("EncryptedSlowKeyValueStorage")
        /**
         * Base names of the ".direct" IV file and no-keyring key file in the storage folder.
         */
        val TPM_ENCRYPTION_KEY_INITAILIZATION_VECTOR_KEY =
            "TpmEncryptionKeyInitializationVectorKey"
        val NO_OS_KEYRING_ENCRYPTED_KEY_FILE = "NoOSKeyringKey"

        /**
         * One keyring is shared by all instances; it is null when no backend is supported, and
         * every keyring use then treats the keyring as unavailable.
         */
        val keyring: Keyring? = try {
            Keyring.create()
        } catch (noBackendException: BackendNotSupportedException) {
            null
        }
    }
}
