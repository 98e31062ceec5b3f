/*
 * Tests the crypto wrappers after the program's own initialization path. It covers signatures,
 * authenticated symmetric encryption with associated data, key derivation, password hashing,
 * hashes against fixed vectors, and QuickXorHash. Most tests check a good case first. They then
 * check that a changed byte, key, context or input makes the result differ or be refused.
 * quickXorByDefinition recomputes QuickXorHash bit by bit, as a reference for the incremental
 * implementation and its state snapshot.
 */
package com.evrinor.crypto

import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import com.evrinor.crypto.ppe.hash.CryptoHash
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.crypto.ppe.hash.QuickXorHash
import com.evrinor.crypto.ppe.hash.Sha256Hash
import com.evrinor.crypto.ppe.kdf.KeyDerivation
import com.evrinor.crypto.ppe.pwhash.MemoryLimit
import com.evrinor.crypto.ppe.pwhash.OpsLimit
import com.evrinor.crypto.ppe.pwhash.PasswordHashSalt
import com.evrinor.crypto.ppe.pwhash.PasswordHashing
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.signatures.verify
import com.evrinor.crypto.ppe.utils.AssociatedData
import com.evrinor.kotlin.crypto.aead.AeadCorrupedOrTamperedDataException
import com.evrinor.memento.client.desktop.LibraryLoadHelper
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/**
 * A small serializable payload, so that results of signing and encryption can be compared by
 * data-class equality.
 */
@Serializable
data class Greeting(val text: String, val count: Int)

@OptIn(ExperimentalStdlibApi::class)
class CryptoTest {
    /**
     * This runs before every test, so the initialization path has to succeed again on each run and
     * leave isInitialized true.
     */
    @BeforeTest
    fun start() = runBlocking {
        // The program's own start: on this machine the system-library attempt fails and the
        // fallback initializes crypto.
        LibraryLoadHelper.cryptoInitWhenLibsMovedToSystem(Json)
        assertTrue(CryptoInitializer.isInitialized().value)
    }

    @Test
    fun signedDataVerifiesAndAChangedByteIsRefused() {
        val keyPair = CryptoSignature.generateKeyPair()
        val signed = CryptoSignature.sign(Greeting("hello", 3), keyPair.secretKey)
        assertEquals(Greeting("hello", 3), signed.verify(keyPair.publicKey))

        // This changes the second-to-last byte of the signed bytes on a copy, wrapping 255 to 0,
        // and leaves the original signed value intact.
        val tampered = signed.data.copyOf().also { it[it.size - 2] = (it[it.size - 2] + 1u).toUByte() }
        val changed = SignedData<Greeting>(tampered)
        // The change must be refused through the string-returning verification too. Verifying with
        // another key pair's public key is refused as well.
        assertFailsWith<CryptoSignatureValidationFailed> { CryptoSignature.verifyAndReturnDataAsString(changed, keyPair.publicKey) }
        assertFailsWith<CryptoSignatureValidationFailed> { signed.verify(CryptoSignature.generateKeyPair().publicKey) }
    }

    @Test
    fun encryptedDataDecryptsAndTamperingIsRefused() {
        val key = SymmetricAuthenticatedEncryption.keygen()
        val encrypted = SymmetricAuthenticatedEncryption.encrypt(Greeting("secret", 1), "context", key)
        // decrypt returns the value together with the associated data it was encrypted with.
        assertEquals(Pair(Greeting("secret", 1), "context"), SymmetricAuthenticatedEncryption.decrypt(encrypted, key))

        // The quotes make this the JSON form of the string "other". Because associated data is
        // authenticated, decryption refuses it even though the ciphertext is untouched.
        val otherAssociatedData = encrypted.copy(associatedData = AssociatedData("\"other\"".encodeToByteArray().asUByteArray()))
        assertFailsWith<AeadCorrupedOrTamperedDataException> { SymmetricAuthenticatedEncryption.decrypt(otherAssociatedData, key) }
        assertFailsWith<AeadCorrupedOrTamperedDataException> { SymmetricAuthenticatedEncryption.decrypt(encrypted, SymmetricAuthenticatedEncryption.keygen()) }

        // NoAssociatedData is for values that are encrypted without a context.
        val stored: SymmetricAuthenticatedEncryptionData<String, NoAssociatedData> = SymmetricAuthenticatedEncryption.encrypt("value", NoAssociatedData, key)
        val serializer = SymmetricAuthenticatedEncryptionData.serializer(kotlinx.serialization.serializer<String>(), NoAssociatedData.serializer())
        // A JSON round trip must keep everything that decryption needs.
        val readBack = Json.decodeFromString(serializer, Json.encodeToString(serializer, stored))
        assertEquals("value", SymmetricAuthenticatedEncryption.decrypt(readBack, key).first)
    }

    @Test
    fun keyDerivationIsDeterministicPerIdAndContext() {
        val root = KeyDerivation.keygen()
        // The same id, context and root key must always give the same key, while changing the
        // context or the id must give a different key.
        val first = KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(1u, "SAEAD===", root)
        assertEquals(first, KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(1u, "SAEAD===", root))
        assertNotEquals(first, KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(1u, "OTHER===", root))
        assertNotEquals(first, KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(2u, "SAEAD===", root))
        assertEquals(
            KeyDerivation.deriveAsymmetricAuthenticatedEncryptionSecretKeyPair(2u, "AAEAD===", root).publicKey,
            KeyDerivation.deriveAsymmetricAuthenticatedEncryptionSecretKeyPair(2u, "AAEAD===", root).publicKey
        )
        // deriveNewKdfKey is likewise repeatable for the same number and context.
        assertEquals(root.deriveNewKdfKey(5, "some longer context"), root.deriveNewKdfKey(5, "some longer context"))
    }

    @Test
    fun passwordHashAcceptsThePasswordAndRefusesAnother() {
        // The salt is fixed to bytes 0 to 15, so hashes from separate calls can be compared. The
        // lowest limits keep the test quick.
        val salt = PasswordHashSalt(UByteArray(16) { it.toUByte() })
        val stored = PasswordHashing.saltedHash("correct horse", salt, 64, OpsLimit.MIN, MemoryLimit.MIN)
        // The same password, salt, length and limits give the same hash, and a different password
        // gives a different one.
        assertContentEquals(stored.passwordHash, PasswordHashing.saltedHash("correct horse", salt, 64, OpsLimit.MIN, MemoryLimit.MIN).passwordHash)
        assertFalse(stored.passwordHash.contentEquals(PasswordHashing.saltedHash("wrong horse", salt, 64, OpsLimit.MIN, MemoryLimit.MIN).passwordHash))
    }

    @Test
    fun hashesMatchPublishedVectors() {
        val abc = "abc".encodeToByteArray().asUByteArray()
        // BLAKE2b-256 and SHA-256 of "abc"
        assertEquals("bddd813c634239723171ef3fee98579b94964e3bb1cb3e427262c8c068d52319", CryptoHash.hashUByteArray(abc).data.toHexString())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256Hash.hashUByteArray(abc).data.toHexString())
        val hash = CryptoHash.hashUByteArray(abc)
        // A hash survives a JSON round trip unchanged.
        assertEquals(hash, Json.decodeFromString(HashedData.serializer(), Json.encodeToString(HashedData.serializer(), hash)))
        // Passing a key changes the result for the same input.
        assertNotEquals(hash, CryptoHash.hashUByteArray(abc, key = CryptoHash.genericHashKeygen()))
    }

    @Test
    fun quickXorHashFollowsItsDefinitionAcrossChunks() {
        // Empty input XORs nothing in, and a length of 0 leaves the last 8 bytes unchanged, so the
        // result is 20 zero bytes.
        assertEquals("0".repeat(40), QuickXorHash().final().toHexString())
        // The seeded Random(7) yields the same 1000 bytes on every run.
        val data = Random(7).nextBytes(1000).asUByteArray()
        val hash = QuickXorHash()
        hash.update(data.copyOfRange(0, 333))
        // The second hasher resumes from a snapshot taken after 333 bytes. Matching the reference
        // over all 1000 bytes shows that the state carries over mid-stream.
        val resumed = QuickXorHash(hash.getCurrentState().snapshot())
        resumed.update(data.copyOfRange(333, 1000))
        assertEquals(quickXorByDefinition(data).toHexString(), resumed.final().toHexString())
    }

    /**
     * QuickXorHash as defined: byte i is XORed in at bit (11 * i) mod 160 of a 160-bit value, then
     * the length (8 bytes, little endian) is XORed over its last 8 bytes.
     */
    private fun quickXorByDefinition(data: UByteArray): UByteArray {
        // One flag for each of the 160 bit positions of the result.
        val bits = BooleanArray(160)
        data.forEachIndexed { index, byte ->
            for (bit in 0 until 8) {
                if ((byte.toInt() shr bit) and 1 == 1) {
                    // For example, bit 0 of byte 15 lands at (15 * 11 + 0) % 160 = 5.
                    val position = (index * 11 + bit) % 160
                    // The XOR is done as a toggle, so two bits that land on the same position
                    // cancel out.
                    bits[position] = !bits[position]
                }
            }
        }
        // This packs 8 flags per byte with the lowest position as bit 0. For example, position 5
        // alone gives byte 0 the value 0x20.
        val result = UByteArray(20) { byteIndex -> (0 until 8).sumOf { if (bits[byteIndex * 8 + it]) 1 shl it else 0 }.toUByte() }
        for (i in 0 until 8) {
            // Byte 12 + i takes byte i of the length. For 1000 bytes, 0x3E8, byte 12 is XORed with
            // 0xE8 and byte 13 with 0x03.
            result[12 + i] = result[12 + i] xor (data.size.toLong() shr (8 * i)).toUByte()
        }
        return result
    }
}
