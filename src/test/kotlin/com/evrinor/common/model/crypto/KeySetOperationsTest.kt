/*
 * Writes a server, a universal and a deployer key set to files in a temporary folder through
 * KeySetSerializationOperations, and reads each back with the key it needs.
 */
package com.evrinor.common.model.crypto

import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.common.test.commonTestDeployerKeySet
import com.evrinor.common.test.testServerKeySet
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryption
import com.evrinor.kotlin.crypto.aead.AeadCorrupedOrTamperedDataException
import com.evrinor.utils.filesystem.FileOperations
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class KeySetOperationsTest {
    @Test
    fun keySetsAreWrittenEncryptedAndReadBack() {
        CryptoInitializer.initialize(Json { serializersModule = evrinorCommonSerializersModule })
        // FileOperations on the real file system is bound here; keySetOperationsDI adds the key
        // set operations.
        val di = DI {
            bind<FileOperations> { singleton { FileOperations(FileSystem.SYSTEM) } }
            keySetOperationsDI()
        }
        val operations = di.direct.instance<KeySetOperations.KeySetSerializationOperations>()
        val folder = createTempDirectory("keysets").toOkioPath()

        val serverKeySet = testServerKeySet("KeySetFileServer")
        // The returned key is the one needed to read the file back.
        val serverKey = operations.serializeServerKeySet(serverKeySet, folder / "server.keyset")
        val readServer = operations.deserializeServerKeySet(folder / "server.keyset", serverKey)
        assertEquals(serverKeySet.universalKeySet.signatureKeyPair, readServer.universalKeySet.signatureKeyPair)
        assertEquals(serverKeySet.identityChain, readServer.identityChain)

        val universal = UniversalKeySet.generateUniversalKeySet("universal")
        val universalKey = operations.serializeUniversalKeySetToFile(folder / "universal.keyset", universal)
        // Only the public encryption key is compared.
        assertEquals(universal.encryptionKeys.publicKey, operations.deserializeUniversalKeySetFromAFile(folder / "universal.keyset", universalKey).encryptionKeys.publicKey)
        // Reading the server file as a deployer key set with a fresh key fails authenticated
        // decryption.
        assertFailsWith<AeadCorrupedOrTamperedDataException> {
            operations.deserializeDeployerKeySet(folder / "server.keyset", SymmetricAuthenticatedEncryption.keygen())
        }
        // also writes the deployer file and then yields its name, so folder / name points at the
        // file just written, which is read back with the deployer's storageKey.
        assertEquals(commonTestDeployerKeySet.identityChain, operations.deserializeDeployerKeySet(
            folder / "deployer.keyset".also { operations.serializeDeployerKeySet(commonTestDeployerKeySet, folder / it) },
            commonTestDeployerKeySet.storageKey
        ).identityChain)
    }
}
