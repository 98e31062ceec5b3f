/*
 * Computes SHA-256 over data fed in pieces, keeping all progress in one mutable partial-state
 * object. update passes bytes to absorb, which fills the 64-byte buffer and runs compress on each
 * full block. compress folds the block into the eight-word hash array in place. digest sends the
 * padding down the same path, marks the state digested and reads the hash words out big-endian.
 * After that, both update and digest throw.
 */
package com.evrinor.memento.common.model

/**
 * Rotates the 32 bits right; the two shifted parts share no bits, so xor joins them just as or
 * would. Callers here pass only places from 2 to 25.
 */
fun UInt.rotateRight(places: Int): UInt {
    return (this shr places) xor (this shl 32 - places)
}

/**
 * SHA-256 (FIPS 180-4) in plain Kotlin, so that its running state can be saved
 * ([partialState]) and a later instance can go on from it (the constructor). The starting state is
 * copied, so the caller's state object is left as it was.
 */
class Sha256Pure(startingState: Sha256PurePartialState? = null) {
    companion object {
        /**
         * Bytes per compression block, and also the buffer size of a fresh state.
         */
        const val BLOCK_SIZE = 64

        /**
         * Copied for each fresh state, because compress adds into the hash array in place.
         */
        private val initialHash = arrayOf(
            0x6a09e667u, 0xbb67ae85u, 0x3c6ef372u, 0xa54ff53au, 0x510e527fu, 0x9b05688cu, 0x1f83d9abu, 0x5be0cd19u
        )

        /**
         * One constant per round of compress, indexed by round number 0 to 63.
         */
        private val roundConstants = uintArrayOf(
            0x428a2f98u, 0x71374491u, 0xb5c0fbcfu, 0xe9b5dba5u, 0x3956c25bu, 0x59f111f1u, 0x923f82a4u, 0xab1c5ed5u,
            0xd807aa98u, 0x12835b01u, 0x243185beu, 0x550c7dc3u, 0x72be5d74u, 0x80deb1feu, 0x9bdc06a7u, 0xc19bf174u,
            0xe49b69c1u, 0xefbe4786u, 0x0fc19dc6u, 0x240ca1ccu, 0x2de92c6fu, 0x4a7484aau, 0x5cb0a9dcu, 0x76f988dau,
            0x983e5152u, 0xa831c66du, 0xb00327c8u, 0xbf597fc7u, 0xc6e00bf3u, 0xd5a79147u, 0x06ca6351u, 0x14292967u,
            0x27b70a85u, 0x2e1b2138u, 0x4d2c6dfcu, 0x53380d13u, 0x650a7354u, 0x766a0abbu, 0x81c2c92eu, 0x92722c85u,
            0xa2bfe8a1u, 0xa81a664bu, 0xc24b8b70u, 0xc76c51a3u, 0xd192e819u, 0xd6990624u, 0xf40e3585u, 0x106aa070u,
            0x19a4c116u, 0x1e376c08u, 0x2748774cu, 0x34b0bcb5u, 0x391c0cb3u, 0x4ed8aa4au, 0x5b9cca4fu, 0x682e6ff3u,
            0x748f82eeu, 0x78a5636fu, 0x84c87814u, 0x8cc70208u, 0x90befffau, 0xa4506cebu, 0xbef9a3f7u, 0xc67178f2u
        )
    }

    /**
     * The live state: counter is the number of bytes hashed so far, buffer holds the bytes of the
     * block not yet complete (bufferCounter of them).
     */
    val partialState: Sha256PurePartialState =
        startingState?.snapshot() ?: Sha256PurePartialState(initialHash.copyOf(), 0L, 0, UByteArray(BLOCK_SIZE), false)

    /**
     * Bytes go through absorb first, then counter grows by their total; an empty array changes
     * nothing.
     */
    fun update(data: UByteArray) {
        if (partialState.digested) {
            throw RuntimeException("Already digested")
        }
        absorb(data)
        partialState.counter += data.size
    }

    fun digest(): UByteArray {
        if (partialState.digested) {
            throw RuntimeException("Already digested")
        }
        // Padding: 0x80, zeros up to 56 bytes into a block, then the message length in bits as a
        // big-endian 64-bit number.
        val bufferCounter = partialState.bufferCounter
        // Example: with 3 bytes buffered this gives 53, so 3 + 53 + 8 = 64 fills one block. With
        // 60 buffered it gives 60, so 60 + 68 = 128 spans two blocks, since the length no longer
        // fits after the marker.
        val paddingLength = if (bufferCounter < 56) 56 - bufferCounter else 120 - bufferCounter
        val padding = UByteArray(paddingLength + 8)
        padding[0] = 0x80u
        // Read before the padding is absorbed, and absorb never adds to counter, so padding is not
        // counted; 3 bytes gives 24.
        val bitLength = partialState.counter * 8
        for (i in 0 until 8) {
            // i = 0 takes the top byte; toUByte keeps the low eight bits of each shift.
            padding[paddingLength + i] = (bitLength ushr (56 - 8 * i)).toUByte()
        }
        absorb(padding)
        // Set after the padding has already changed h, so this state cannot be resumed or digested
        // again.
        partialState.digested = true
        // Output byte it comes from word it / 4, high byte first: byte 5 is h[1] shr 16.
        return UByteArray(32) { (partialState.h[it / 4] shr (24 - 8 * (it % 4))).toUByte() }
    }

    private fun absorb(data: UByteArray) {
        val state = partialState
        var offset = 0
        while (offset < data.size) {
            // Takes no more than the room left in the block, so a partly filled buffer is topped
            // up before the rest of data is used.
            val length = minOf(BLOCK_SIZE - state.bufferCounter, data.size - offset)
            data.copyInto(state.buffer, state.bufferCounter, offset, offset + length)
            state.bufferCounter += length
            offset += length
            // Leftover bytes short of a full block stay buffered for the next call.
            if (state.bufferCounter == BLOCK_SIZE) {
                compress(state.buffer)
                state.bufferCounter = 0
            }
        }
    }

    private fun compress(block: UByteArray) {
        val w = UIntArray(64)
        // The first 16 schedule words are the block read as big-endian 32-bit words.
        for (t in 0 until 16) {
            w[t] = (block[4 * t].toUInt() shl 24) or (block[4 * t + 1].toUInt() shl 16) or
                    (block[4 * t + 2].toUInt() shl 8) or block[4 * t + 3].toUInt()
        }
        // Expands the schedule to 64 words; UInt addition wraps modulo 2^32, as SHA-256 requires.
        for (t in 16 until 64) {
            val s0 = w[t - 15].rotateRight(7) xor w[t - 15].rotateRight(18) xor (w[t - 15] shr 3)
            val s1 = w[t - 2].rotateRight(17) xor w[t - 2].rotateRight(19) xor (w[t - 2] shr 10)
            w[t] = w[t - 16] + s0 + w[t - 7] + s1
        }
        // Same array as the state's, so the additions below update partialState directly.
        val h = partialState.h
        var a = h[0]; var b = h[1]; var c = h[2]; var d = h[3]
        var e = h[4]; var f = h[5]; var g = h[6]; var hh = h[7]
        for (t in 0 until 64) {
            val sum1 = e.rotateRight(6) xor e.rotateRight(11) xor e.rotateRight(25)
            val choice = (e and f) xor (e.inv() and g)
            val temp1 = hh + sum1 + choice + roundConstants[t] + w[t]
            val sum0 = a.rotateRight(2) xor a.rotateRight(13) xor a.rotateRight(22)
            val majority = (a and b) xor (a and c) xor (b and c)
            val temp2 = sum0 + majority
            // Shifts the eight working variables one place per round, with e and a taking the new
            // sums.
            hh = g; g = f; f = e; e = d + temp1
            d = c; c = b; b = a; a = temp1 + temp2
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d
        h[4] += e; h[5] += f; h[6] += g; h[7] += hh
    }
}
