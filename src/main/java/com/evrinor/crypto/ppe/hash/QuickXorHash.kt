/*
 * Computes a 160-bit XOR-and-shift digest incrementally. update XORs each input byte into a
 * 160-bit register held in ULong cells, placing each byte 11 bits after the one before and
 * wrapping at 160. final writes the register out as 20 bytes and mixes in the total byte count.
 * Position and length persist between update calls, so input can arrive in chunks, and
 * getCurrentState with the constructor parameter lets that progress be saved and resumed.
 */
package com.evrinor.crypto.ppe.hash

import com.evrinor.kotlin.bignum.integer.util.toLittleEndianUByteArray

class QuickXorHash(startingState: QuickXorPartialStateHash? = null) {
    companion object {
        const val WIDTH_IN_BITS = 160
        const val SHIFT = 11
        const val BITS_IN_LAST_CELL = 32
    }

    /**
     * Three cells are used, but only the low 32 bits of the last count, so 64 + 64 + 32 = 160.
     */
    private fun initArray() =
        ULongArray(3) { 0u }

    private var lengthSoFar:ULong = startingState?.lengthSoFar ?: 0u
    /**
     * Bit position where the next byte lands, kept in 0 until 160.
     */
    private var shiftSoFar = startingState?.shiftSoFar ?: 0
    var data = startingState?.partialHash ?: initArray()

     fun update(array: UByteArray) {
        val arrayStartOffset = 0
        val bytesUsed = array.size

        // For example, shiftSoFar 75 gives cell 1 at offset 11.
        var vectorArrayIndex = (shiftSoFar / 64)
        var vectorOffset = shiftSoFar % 64
        // Bytes 160 apart land on the same bit position, since 160 × 11 mod 160 = 0. So each of
        // the first 160 bytes is handled together with its stride-160 partners.
        var iterations = minOf(bytesUsed, WIDTH_IN_BITS)

        for (i in 0 until iterations) {
            val isLastCell = vectorArrayIndex == data.size - 1
            val bitsInVectorCell = if (isLastCell) BITS_IN_LAST_CELL else 64

            // The byte fits entirely in this cell when the offset is at most 56, or at most 24 in
            // the 32-bit last cell.
            if (vectorOffset <= bitsInVectorCell - 8) {
                var j = i + arrayStartOffset
                while (j < bytesUsed + arrayStartOffset) {
                    data[vectorArrayIndex] =
                        data[vectorArrayIndex].xor(array[j].toULong() shl vectorOffset)
                    j += 160
                }
            } else {
                // Otherwise the byte straddles two cells, and the last cell wraps to cell 0. For
                // example, offset 60 in cell 0 keeps the low 4 bits there and puts the upper 4
                // into cell 1.
                val index1 = vectorArrayIndex
                val index2 = if(isLastCell) 0 else vectorArrayIndex + 1

                val low = (bitsInVectorCell - vectorOffset)

                var xoredByte = 0u.toULong()

                var j = i + arrayStartOffset
                while (j < bytesUsed + arrayStartOffset) {
                    xoredByte = xoredByte.xor(array[j].toULong())
                    j += 160
                }

                vectorOffset.also { data[index1] = data[index1].xor(xoredByte shl it) }
                low.also { data[index2] = data[index2].xor(xoredByte shr it) }
            }

            // Advance 11 bits and carry into the next cell when the offset passes the cell width.
            vectorOffset += SHIFT
            while (vectorOffset >= bitsInVectorCell) {
                vectorArrayIndex = if (isLastCell) 0 else vectorArrayIndex + 1
                vectorOffset -= bitsInVectorCell
            }
        }

        // For example, three bytes from position 0 move it to 33.
        shiftSoFar = (shiftSoFar + SHIFT * (bytesUsed % WIDTH_IN_BITS)) % WIDTH_IN_BITS
        lengthSoFar += bytesUsed.toUInt().toULong()
    }

    fun final(): UByteArray {
        val longByteLength = 8
        // (159 / 8) + 1 = 20 bytes.
        val result = UByteArray(((WIDTH_IN_BITS - 1) / longByteLength) + 1)
        for (i in data.indices) {
            if (i != data.size - 1) {
                data[i].toLittleEndianUByteArray().copyInto(
                    result,
                    i*longByteLength,
                    0,
                    longByteLength
                )
            } else {
                // Only the 32 used bits are written, filling bytes 16 to 19.
                data[i].toUInt().toLittleEndianUByteArray().copyInto(
                    result,
                    i*longByteLength,
                    0,
                    4
                )
            }
        }
        // 20 − 8 = 12, so the 8-byte length covers bytes 12 to 19.
        val baseIndex = (WIDTH_IN_BITS/longByteLength) - longByteLength

        // XOR the total processed length into the last bytes of the hash
        val lengthSoFarArray = lengthSoFar.toLittleEndianUByteArray()
        val newByteArray =
            result.copyOfRange(baseIndex, result.size).mapIndexed{ index, byte -> byte.xor(lengthSoFarArray[index])}.toUByteArray()
        newByteArray.copyInto(result, baseIndex, 0, newByteArray.size)
        return result
    }

    fun getCurrentState(): QuickXorPartialStateHash {
        return QuickXorPartialStateHash(data, lengthSoFar, shiftSoFar)
    }
}
