/*
 * Checks the storage hash algorithms that the factories provide against independent references:
 * the JDK's SHA-256, and local versions of the Dropbox content hash and QuickXor written straight
 * from their definitions. The feed helper pushes data through update in cycling chunk sizes, so
 * block and register edges fall inside chunks, and finalize then gives the digest. The last test
 * encodes an algorithm's currentState as JSON partway through, loads it into a fresh algorithm
 * with initializeWithSpecificHash, and expects the same digest as a single pass.
 * CryptoInitializer.initialize(Json) runs before each test.
 */
package com.evrinor.memento.common.model

import com.evrinor.crypto.ppe.CryptoInitializer
import java.security.MessageDigest
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.Json

class StorageHashTest {
    @BeforeTest
    fun start() {
        CryptoInitializer.initialize(Json)
    }

    /**
     * UByte ranges over 0..255, so toString(16) never gives a minus sign; padStart turns 0x0a into
     * "0a" rather than "a", so that digests from different sources compare as equal strings.
     */
    private fun hex(bytes: UByteArray) = bytes.joinToString("") { it.toString(16).padStart(2, '0') }

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** Feeds data in chunks of the given sizes, cycling through them. */
    private fun StorageHashAlgorithm.feed(data: ByteArray, vararg chunks: Int): StorageHashAlgorithm {
        var offset = 0
        var index = 0
        while (offset < data.size) {
            // Chunk sizes cycle and are cut at the end of the data: 100 bytes fed with 13, 64, 1
            // go in as 13, 64, 1, 13 and a final 9. Empty data makes no update call at all.
            val end = minOf(data.size, offset + chunks[index++ % chunks.size])
            update(data.copyOfRange(offset, end).asUByteArray())
            offset = end
        }
        return this
    }

    /** Dropbox's definition: SHA-256 over the SHA-256 digests of the consecutive 4 MiB blocks. */
    private fun dropboxByDefinition(data: ByteArray): ByteArray {
        val block = 4 * 1024 * 1024
        // Block starts are 0, 4 MiB, 8 MiB and so on, so 9 MiB + 7 bytes gives blocks of 4 MiB, 4
        // MiB and 1 MiB + 7. Empty data gives no block digests, and the result is the SHA-256 of
        // zero bytes.
        val digests = (data.indices step block).map { sha256(data.copyOfRange(it, minOf(data.size, it + block))) }
        return sha256(digests.fold(ByteArray(0)) { all, digest -> all + digest })
    }

    /** Microsoft's definition: byte i is xored in at bit (11 i) mod 160 of a 160-bit little-endian register, the length into its last 8 bytes. */
    private fun quickXorByDefinition(data: ByteArray): ByteArray {
        val register = ByteArray(20)
        data.forEachIndexed { index, byte ->
            for (bit in 0 until 8) {
                if ((byte.toInt() shr bit) and 1 == 1) {
                    // Each byte's bits start 11 positions after the previous byte's bits, wrapping
                    // at 160. For example, byte 14, bit 6 lands at (154 + 6) mod 160 = 0.
                    val position = ((index.toLong() * 11 + bit) % 160).toInt()
                    // position / 8 picks the register byte and position % 8 the bit within it,
                    // which makes the register little-endian.
                    register[position / 8] = (register[position / 8].toInt() xor (1 shl (position % 8))).toByte()
                }
            }
        }
        for (i in 0 until 8) {
            // Bytes 12 to 19 are the last 8 of the 20-byte register. The length goes in low byte
            // first, so 300 bytes (0x12C) xors 0x2C into byte 12 and 0x01 into byte 13.
            register[12 + i] = (register[12 + i].toInt() xor ((data.size.toLong() shr (8 * i)) and 0xff).toInt()).toByte()
        }
        return register
    }

    @Test
    fun sha256MatchesThePublishedVectorsAndTheDefinition() {
        val google = GoogleStorageHashAlgorithmFactory
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(google.provideAlgorithm().feed("abc".toByteArray(), 1).finalize()))
        assertEquals(
            "248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1",
            hex(google.provideAlgorithm().feed("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".toByteArray(), 7).finalize())
        )
        assertEquals(
            "cdc76e5c9914fb9281a1c7e284d73e67f1809a48a497200e046d39ccc7112cd0",
            hex(MicrosoftStorageHashAlgorithmFactory(MicrosoftHashType.SHA256).provideAlgorithm().feed(ByteArray(1_000_000) { 'a'.code.toByte() }, 999, 64).finalize())
        )
        // These lengths straddle SHA-256's 64-byte block and the point past which the padding and
        // 8-byte length no longer fit in the last block. Random(length) is seeded, so each length
        // always gets the same data.
        for (length in listOf(0, 1, 55, 56, 63, 64, 65, 119, 120, 1000)) {
            val data = Random(length).nextBytes(length)
            assertEquals(hex(sha256(data).asUByteArray()), hex(google.provideAlgorithm().feed(data, 13, 64, 1).finalize()), "length $length")
        }
        val digested = Sha256Pure().apply { digest() }
        assertFailsWith<RuntimeException> { digested.update(ubyteArrayOf(1u)) }
    }

    @Test
    fun dropboxContentHashAndQuickXorFollowTheirDefinitions() {
        val mebibyte = 1024 * 1024
        // The lengths make the last 4 MiB block full, one byte long, and partial. The odd chunk
        // sizes 1_000_003 and 3 MiB keep chunk edges away from block edges.
        for (length in listOf(0, 10, 4 * mebibyte, 4 * mebibyte + 1, 9 * mebibyte + 7)) {
            val data = Random(length).nextBytes(length)
            val hash = DropboxHashAlgorithmFactory().provideAlgorithm().feed(data, 1_000_003, 17, 3 * mebibyte).finalize()
            assertEquals(hex(dropboxByDefinition(data).asUByteArray()), hex(hash), "length $length")
        }
        for (length in listOf(0, 1, 3, 20, 159, 160, 161, 1000, 5000)) {
            val data = Random(length).nextBytes(length)
            val hash = MicrosoftStorageHashAlgorithmFactory(MicrosoftHashType.QUICK_XOR).provideAlgorithm().feed(data, 7, 160, 333).finalize()
            assertEquals(hex(quickXorByDefinition(data).asUByteArray()), hex(hash), "length $length")
        }
    }

    @Test
    fun aHashResumedFromItsSavedStateEqualsTheOnePassHash() {
        val data = Random(1).nextBytes(5 * 1024 * 1024 + 333)
        // For the Dropbox hash, this split lies 100 bytes into the second 4 MiB block.
        val split = 4 * 1024 * 1024 + 100
        val factories = listOf(
            DropboxHashAlgorithmFactory(),
            GoogleStorageHashAlgorithmFactory,
            MicrosoftStorageHashAlgorithmFactory(MicrosoftHashType.SHA256),
            MicrosoftStorageHashAlgorithmFactory(MicrosoftHashType.QUICK_XOR),
        )
        for (factory in factories) {
            val onePass = hex(factory.provideAlgorithm().feed(data, 65_536).finalize())

            val first = factory.provideAlgorithm().feed(data.copyOfRange(0, split), 100_000)
            // Passing the state through a JSON string means the resumed run can only use what the
            // serialized RunningHash carries.
            val saved = Json.encodeToString(RunningHash.serializer(), first.currentState)
            // The saved state is a copy: the first run goes on undisturbed.
            assertEquals(onePass, hex(first.feed(data.copyOfRange(split, data.size), 4096).finalize()), "$factory")

            val resumed = factory.provideAlgorithm()
            resumed.initializeWithSpecificHash(Json.decodeFromString(RunningHash.serializer(), saved))
            assertEquals(onePass, hex(resumed.feed(data.copyOfRange(split, data.size), 777).finalize()), "$factory")
        }
        // A state made by one kind of algorithm is refused by another: the Google SHA-256
        // algorithm throws on a Dropbox state.
        assertFailsWith<RuntimeException> {
            GoogleStorageHashAlgorithmFactory.provideAlgorithm().initializeWithSpecificHash(DropboxHashAlgorithmFactory().provideAlgorithm().currentState)
        }
    }
}
