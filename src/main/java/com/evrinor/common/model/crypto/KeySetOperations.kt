/*
 * Writes encrypted key sets to files and reads them back, stores server identity chains as JSON,
 * builds fresh or fixed-seed universal key sets, and registers these helpers with Kodein DI. Each
 * serialize method asks the key set to encrypt itself, encodes the resulting
 * SymmetricAuthenticatedEncryptionData as JSON with cryptoJson, writes it through the injected
 * FileOperations and returns the encryption key to the caller, so the key never reaches the file.
 * Each deserialize method reverses those steps and needs that same key. The three helper classes
 * share only their FileOperations dependency and keep no other state.
 */
package com.evrinor.common.model.crypto

import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey
import com.evrinor.crypto.ppe.kdf.KdfKey
import com.evrinor.crypto.ppe.utils.cryptoJson
import com.evrinor.utils.conversion.decodeFromUByteArray
import com.evrinor.utils.conversion.encodeToUByteArray
import com.evrinor.utils.filesystem.FileOperations
import com.evrinor.utils.serialization.UByteArraySerializer
import okio.Path
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Groups the helpers as nested classes so each can be bound and injected on its own.
 */
object KeySetOperations {

    /**
     * Covers four key-set kinds, each with a serialize and deserialize pair that must agree on
     * byte or string file access and on the associated-data serializer.
     */
    class KeySetSerializationOperations(private val fileOperations: FileOperations) {

        fun serializeUniversalKeySetToFile(
            path: Path,
            universalKeySet: UniversalKeySet,
        ): SymmetricAuthenticatedEncryptionKey {
            // Only the encrypted payload is written, so the caller must keep the returned key to
            // pass to deserializeUniversalKeySetFromAFile later.
            val (passwordDerivedKey, encryptedKeySetData) = universalKeySet.serializeAndEncrypt()
            // Universal key sets carry UByteArray associated data, while the other three kinds use
            // NoAssociatedData; the reader must use the same serializer pair or the JSON will not
            // decode into this shape.
            val encryptedKeySetDataSerialized =
                cryptoJson.encodeToString(
                    SymmetricAuthenticatedEncryptionData.serializer(
                        UByteArraySerializer,
                        UByteArraySerializer
                    ),
                    encryptedKeySetData
                )
            // The JSON is converted to bytes here and converted back by decodeFromUByteArray on
            // read, whereas server and deployer files use the String forms of writeFile and
            // readFileAsString, so each writer and reader pair must stay matched.
            fileOperations.writeFile(path, encryptedKeySetDataSerialized.encodeToUByteArray())
            return passwordDerivedKey
        }

        fun deserializeUniversalKeySetFromAFile(path: Path, key: SymmetricAuthenticatedEncryptionKey): UniversalKeySet {
            val encryptedKeySerialized: UByteArray = fileOperations.readFile(path)
            val encryptedSerialized = encryptedKeySerialized.decodeFromUByteArray()
            val deserializedEncrypted =
                cryptoJson.decodeFromString(
                    SymmetricAuthenticatedEncryptionData.serializer(
                        UByteArraySerializer,
                        UByteArraySerializer
                    ), encryptedSerialized
                )
            // Decryption and rebuilding of the key set happen inside UniversalKeySet.deserialize
            // with the caller's key; this method only undoes the file and JSON layers.
            return UniversalKeySet.deserialize(deserializedEncrypted, key)
        }

        fun serializeTeammateKeySetToFile(
            path: Path,
            teammateKeySet: TeammateKeySet,
        ): SymmetricAuthenticatedEncryptionKey {
            // Teammate key sets use serialize rather than serializeAndEncrypt but likewise return
            // a key together with encrypted data, here without associated data.
            val (passwordDerivedKey, encryptedKeySetData) = teammateKeySet.serialize()
            val encryptedKeySetDataSerialized =
                cryptoJson.encodeToString(
                    SymmetricAuthenticatedEncryptionData.serializer(
                        UByteArraySerializer,
                        NoAssociatedData.serializer()
                    ),
                    encryptedKeySetData
                )
            fileOperations.writeFile(path, encryptedKeySetDataSerialized.encodeToUByteArray())
            return passwordDerivedKey
        }

        fun deserializeTeammateKeySetFromAFile(path: Path, key: SymmetricAuthenticatedEncryptionKey): TeammateKeySet {
            val encryptedKeySerialized: UByteArray = fileOperations.readFile(path)
            val encryptedSerialized = encryptedKeySerialized.decodeFromUByteArray()
            val deserializedEncrypted =
                cryptoJson.decodeFromString(
                    SymmetricAuthenticatedEncryptionData.serializer(
                        UByteArraySerializer,
                        NoAssociatedData.serializer()
                    ), encryptedSerialized
                )
            return TeammateKeySet.deserialize(deserializedEncrypted, key)
        }

        /**
         * Unlike the universal and teammate methods, this takes the key set first and the path
         * second; swapping them fails to compile because the two types differ.
         */
        fun serializeServerKeySet(deploymentKeySet: ServerKeySet, path: Path): SymmetricAuthenticatedEncryptionKey {
            val (encryptionKey, encryptedKeySetData) = deploymentKeySet.serialize()
            val encryptedKeySetDataSerialized =
                cryptoJson.encodeToString(
                    SymmetricAuthenticatedEncryptionData.serializer(
                        UByteArraySerializer,
                        NoAssociatedData.serializer()
                    ),
                    encryptedKeySetData
                )
            fileOperations.writeFile(path, encryptedKeySetDataSerialized)
            return encryptionKey
        }

        fun deserializeServerKeySet(
            path: Path,
            encryptionKey: SymmetricAuthenticatedEncryptionKey
        ): ServerKeySet {
            // Read as a string to match the String write in serializeServerKeySet.
            val encryptedSerialized: String = fileOperations.readFileAsString(path)
            val deserializedEncrypted =
                cryptoJson.decodeFromString(
                    SymmetricAuthenticatedEncryptionData.serializer(
                        UByteArraySerializer,
                        NoAssociatedData.serializer()
                    ), encryptedSerialized
                )
            return ServerKeySet.deserialize(deserializedEncrypted, encryptionKey)
        }

        /**
         * Same flow and file format as serializeServerKeySet, applied to DeployerKeySet.
         */
        fun serializeDeployerKeySet(
            deployerKeySet: DeployerKeySet,
            path: Path
        ): SymmetricAuthenticatedEncryptionKey {
            val (encryptionKey, encryptedKeySetData) = deployerKeySet.serialize()
            val encryptedKeySetDataSerialized =
                cryptoJson.encodeToString(
                    SymmetricAuthenticatedEncryptionData.serializer(
                        UByteArraySerializer,
                        NoAssociatedData.serializer()
                    ),
                    encryptedKeySetData
                )
            fileOperations.writeFile(path, encryptedKeySetDataSerialized)
            return encryptionKey
        }

        fun deserializeDeployerKeySet(
            path: Path,
            encryptionKey: SymmetricAuthenticatedEncryptionKey
        ): DeployerKeySet {

            val encryptedSerialized: String = fileOperations.readFileAsString(path)
            val deserializedEncrypted =
                cryptoJson.decodeFromString(
                    SymmetricAuthenticatedEncryptionData.serializer(
                        UByteArraySerializer,
                        NoAssociatedData.serializer()
                    ), encryptedSerialized
                )
            return DeployerKeySet.deserialize(deserializedEncrypted, encryptionKey)
        }
    }

    /**
     * Identity chains are written as plain JSON with no key involved, so a round trip needs only
     * the path.
     */
    class IdentityChainSerializationOperations(private val fileOperations: FileOperations) {
        fun serializeServerIdentityChain(
            path: Path,
            serverIdentityChain: ServerIdentityChainWithPermissions
        ) {
            val serialized =
                cryptoJson.encodeToString(ServerIdentityChainWithPermissions.serializer(), serverIdentityChain)
            fileOperations.writeFile(path, serialized)
        }

        fun deserializeServerIdentityChain(
            path: Path
        ): ServerIdentityChainWithPermissions {
            val serialized =
                fileOperations.readFileAsString(path)
            // Decoding uses the same serializer as the writer; a file produced by the key-set
            // methods has a different shape and would not decode here.
            return cryptoJson.decodeFromString(ServerIdentityChainWithPermissions.serializer(), serialized)
        }
    }

    /**
     * Key sets are produced in memory only; writing them out is done separately through
     * KeySetSerializationOperations.
     */
    class KeySetGenerationOperations(private val fileOperations: FileOperations) {
        fun generateKeySet(identifier: String): UniversalKeySet {
            return UniversalKeySet.generateUniversalKeySet(identifier)
        }

        // Deterministic seed (100, 101, ...) so test key sets are reproducible
        fun generateTestKeySet(identifier: String): UniversalKeySet {
            // Index i holds 100 + i, so index 0 gives 100 and index 31 gives 131; because this
            // seed is identical on every call, only the identifier differs between test key sets.
            val seed = UByteArray(32) {
                (100 + it).toUByte()
            }
            val kdfKey = KdfKey(seed)
            return UniversalKeySet.createFromKdfKey(kdfKey, identifier)
        }
    }
}

/**
 * Registers each helper as a singleton, so one instance per container is shared by everything that
 * injects it; this.instance() resolves the FileOperations constructor argument, which therefore
 * has to be bound in the same container.
 */
public fun DI.MainBuilder.keySetOperationsDI() {
    bind<KeySetOperations.KeySetGenerationOperations> {
        singleton {
            KeySetOperations.KeySetGenerationOperations(this.instance())
        }
    }

    bind<KeySetOperations.KeySetSerializationOperations> {
        singleton {
            KeySetOperations.KeySetSerializationOperations(this.instance())
        }
    }

    bind<KeySetOperations.IdentityChainSerializationOperations> {
        singleton {
            KeySetOperations.IdentityChainSerializationOperations(this.instance())
        }
    }
}
