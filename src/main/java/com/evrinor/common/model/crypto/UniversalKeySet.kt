/*
 * Derives an identity's signature and encryption key pairs from one KdfKey and stores only that
 * key with the identifier, so loading rebuilds the pairs by deriving them again. UniversalKeySet
 * has a plain JSON byte form. ServerKeySet and DeployerKeySet bundle it with a storage key and a
 * server identity chain and encrypt the bundle through encryptKeySetWithChain. TeammateKeySet and
 * serializeAndEncrypt encrypt under a fresh random key instead. Each serialize returns its key
 * next to the ciphertext, and the matching deserialize needs that key to undo the steps in
 * reverse.
 */
package com.evrinor.common.model.crypto

import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionKeyPair
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey
import com.evrinor.crypto.ppe.kdf.KdfKey
import com.evrinor.crypto.ppe.kdf.KeyDerivation
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.utils.UByteArraySerialization
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.utils.conversion.decodeFromUByteArray
import com.evrinor.utils.conversion.encodeToUByteArray
import com.evrinor.utils.conversion.toBase64String
import com.evrinor.utils.conversion.ubyteArrayFromBase64String
import com.evrinor.utils.serialization.UByteArraySerializer
import com.evrinor.utils.versioning.DataModelMarker
import kotlinx.serialization.Serializable

/**
 * All keys of one identity (a user, a server, a deployer), derived from one KdfKey: a signature key
 * pair and an encryption key pair. Stored as its identifier and that KdfKey.
 */
class UniversalKeySet private constructor(
    val identifier: String,
    internal val kdfKey: KdfKey,
) : UByteArraySerialization.SerializableToUByteArray<UniversalKeySet>, DataModelMarker {
    /**
     * Subkey 1 with context UKS_SIGN seeds the signature pair, while 2/UKS_ENCR and 3/UKS_STOR
     * serve the encryption pair and the storage key, so each purpose gets a separate derived key.
     * Both pairs are computed in the constructor, so every load pays for the derivation.
     */
    val signatureKeyPair: SignatureKeyPair =
        CryptoSignature.generateKeyPair(KeyDerivation.deriveSubkey(1, KdfKey.SIZE_BYTES, "UKS_SIGN", kdfKey).data)
    val encryptionKeys: AsymmetricAuthenticatedEncryptionKeyPair =
        KeyDerivation.deriveAsymmetricAuthenticatedEncryptionSecretKeyPair(2u, "UKS_ENCR", kdfKey)

    /**
     * This form holds the full secret of the set: every key of it, the storage key included,
     * derives from these kdfKey bytes.
     */
    @Serializable
    private class StoredUniversalKeySet(val identifier: String, @Serializable(with = UByteArraySerializer::class) val kdfKey: UByteArray)

    /**
     * Not encrypted: the JSON text of StoredUniversalKeySet as bytes, which
     * deserializeFromUByteArray reads back.
     */
    override fun serializeToUByteArray(): UByteArray =
        cryptoJson_2.encodeToString(StoredUniversalKeySet.serializer(), StoredUniversalKeySet(identifier, kdfKey.data)).encodeToUByteArray()

    /**
     * Encrypts the key set under a new random key, with its identifier as associated data.
     */
    fun serializeAndEncrypt(): Pair<SymmetricAuthenticatedEncryptionKey, SymmetricAuthenticatedEncryptionData<UByteArray, UByteArray>> {
        val key = SymmetricAuthenticatedEncryption.keygen()
        // The identifier is authenticated as associated data along with the ciphertext, so a
        // changed identifier makes decryption fail.
        return Pair(key, SymmetricAuthenticatedEncryption.encrypt(serializeToUByteArray(), identifier.encodeToUByteArray(), key))
    }

    companion object {
        /**
         * A fresh random KdfKey makes a new identity; createFromKdfKey rebuilds an existing one
         * from its key.
         */
        fun generateUniversalKeySet(identifier: String): UniversalKeySet = createFromKdfKey(KeyDerivation.keygen(), identifier)

        fun createFromKdfKey(kdfKey: KdfKey, identifier: String): UniversalKeySet = UniversalKeySet(identifier, kdfKey)

        fun deserializeFromUByteArray(data: UByteArray): UniversalKeySet {
            // Errors from decoding the JSON propagate to the caller.
            val stored = cryptoJson_2.decodeFromString(StoredUniversalKeySet.serializer(), data.decodeFromUByteArray())
            return createFromKdfKey(KdfKey(stored.kdfKey), stored.identifier)
        }

        /**
         * Takes the plaintext (first of decrypt's pair) and parses it; a wrong key or altered data
         * fails in decrypt, before any parsing.
         */
        fun deserialize(encrypted: SymmetricAuthenticatedEncryptionData<UByteArray, UByteArray>, key: SymmetricAuthenticatedEncryptionKey): UniversalKeySet =
            deserializeFromUByteArray(SymmetricAuthenticatedEncryption.decrypt(encrypted, key).first)
    }
}

/**
 * The key that a key set's files are encrypted with, derived from the key set.
 */
fun generateStorageKeyFromUniversalKeySet(universalKeySet: UniversalKeySet): SymmetricAuthenticatedEncryptionKey =
    KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(3u, "UKS_STOR", universalKeySet.kdfKey)

/**
 * A key set with the server identity chain that vouches for it: what a server or a deployer holds.
 * Stored encrypted under its storage key.
 */
@Serializable
private class StoredKeySetWithChain(
    val universalKeySet: String,
    val storageKey: SymmetricAuthenticatedEncryptionKey,
    val identityChain: ServerIdentityChainWithPermissions,
)

/**
 * Holds the same parts as DeployerKeySet, and both go through the same helpers, so the stored
 * bytes carry no marker of which of the two they are.
 */
class ServerKeySet private constructor(
    val universalKeySet: UniversalKeySet,
    val storageKey: SymmetricAuthenticatedEncryptionKey,
    val identityChain: ServerIdentityChainWithPermissions,
) {
    // The storage key is returned next to the ciphertext and is also written inside the plaintext.
    fun serialize(): Pair<SymmetricAuthenticatedEncryptionKey, SymmetricAuthenticatedEncryptionData<UByteArray, NoAssociatedData>> =
        encryptKeySetWithChain(universalKeySet, storageKey, identityChain)

    companion object {
        // Takes the three parts as given; the caller pairs the chain with the key set.
        fun createFromUniversalKeyAndChain(universalKeySet: UniversalKeySet, storageKey: SymmetricAuthenticatedEncryptionKey, identityChain: ServerIdentityChainWithPermissions) =
            ServerKeySet(universalKeySet, storageKey, identityChain)

        // Reverses serialize: decrypt with key, parse StoredKeySetWithChain, decode the base64
        // inner set and derive its keys again. The kept storageKey comes from the plaintext, not
        // from the key argument.
        fun deserialize(encrypted: SymmetricAuthenticatedEncryptionData<UByteArray, NoAssociatedData>, key: SymmetricAuthenticatedEncryptionKey): ServerKeySet =
            decryptKeySetWithChain(encrypted, key).let { ServerKeySet(UniversalKeySet.deserializeFromUByteArray(it.universalKeySet.ubyteArrayFromBase64String()), it.storageKey, it.identityChain) }
    }
}

/**
 * Same parts and stored form as ServerKeySet.
 */
class DeployerKeySet private constructor(
    val universalKeySet: UniversalKeySet,
    val storageKey: SymmetricAuthenticatedEncryptionKey,
    val identityChain: ServerIdentityChainWithPermissions,
) {
    fun serialize(): Pair<SymmetricAuthenticatedEncryptionKey, SymmetricAuthenticatedEncryptionData<UByteArray, NoAssociatedData>> =
        encryptKeySetWithChain(universalKeySet, storageKey, identityChain)

    companion object {
        fun createFromUniversalKeyAndChain(universalKeySet: UniversalKeySet, storageKey: SymmetricAuthenticatedEncryptionKey, identityChain: ServerIdentityChainWithPermissions) =
            DeployerKeySet(universalKeySet, storageKey, identityChain)

        fun deserialize(encrypted: SymmetricAuthenticatedEncryptionData<UByteArray, NoAssociatedData>, key: SymmetricAuthenticatedEncryptionKey): DeployerKeySet =
            decryptKeySetWithChain(encrypted, key).let { DeployerKeySet(UniversalKeySet.deserializeFromUByteArray(it.universalKeySet.ubyteArrayFromBase64String()), it.storageKey, it.identityChain) }
    }
}

/**
 * A teammate's key set, stored encrypted under a new random key.
 */
class TeammateKeySet(val universalKeySet: UniversalKeySet) {
    /**
     * Unlike the server and deployer sets, every call makes a new key, so two calls give different
     * keys and ciphertexts, and no identity chain is included.
     */
    fun serialize(): Pair<SymmetricAuthenticatedEncryptionKey, SymmetricAuthenticatedEncryptionData<UByteArray, NoAssociatedData>> {
        val key = SymmetricAuthenticatedEncryption.keygen()
        return Pair(key, SymmetricAuthenticatedEncryption.encrypt(universalKeySet.serializeToUByteArray(), NoAssociatedData, key))
    }

    companion object {
        /**
         * Needs the key that the matching serialize call returned.
         */
        fun deserialize(encrypted: SymmetricAuthenticatedEncryptionData<UByteArray, NoAssociatedData>, key: SymmetricAuthenticatedEncryptionKey): TeammateKeySet =
            TeammateKeySet(UniversalKeySet.deserializeFromUByteArray(SymmetricAuthenticatedEncryption.decrypt(encrypted, key).first))
    }
}

private fun encryptKeySetWithChain(
    universalKeySet: UniversalKeySet,
    storageKey: SymmetricAuthenticatedEncryptionKey,
    identityChain: ServerIdentityChainWithPermissions
): Pair<SymmetricAuthenticatedEncryptionKey, SymmetricAuthenticatedEncryptionData<UByteArray, NoAssociatedData>> {
    // The inner key set's JSON bytes are base64 encoded so they fit into a string field of the
    // outer JSON.
    val stored = StoredKeySetWithChain(universalKeySet.serializeToUByteArray().toBase64String(), storageKey, identityChain)
    val data = cryptoJson_2.encodeToString(StoredKeySetWithChain.serializer(), stored).encodeToUByteArray()
    // The first element is storageKey itself, which keeps the pair shape of the other serialize
    // methods.
    return Pair(storageKey, SymmetricAuthenticatedEncryption.encrypt(data, NoAssociatedData, storageKey))
}

/**
 * Shared by ServerKeySet and DeployerKeySet; a wrong key fails in decrypt before any JSON is
 * parsed.
 */
private fun decryptKeySetWithChain(encrypted: SymmetricAuthenticatedEncryptionData<UByteArray, NoAssociatedData>, key: SymmetricAuthenticatedEncryptionKey): StoredKeySetWithChain =
    cryptoJson_2.decodeFromString(StoredKeySetWithChain.serializer(), SymmetricAuthenticatedEncryption.decrypt(encrypted, key).first.decodeFromUByteArray())
