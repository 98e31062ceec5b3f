/*
 * Checks two display helpers: byte counts shown in the largest unit that keeps the value at 1 or
 * more, and opacity given as an alpha from 0 to 255.
 */
package com.evrinor.common.client

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.util.getFormattedFileSize
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DisplayValuesTest {
    @Test
    fun sizesTakeTheLargestUnitThatKeepsThemAtOneOrMore() {
        // 1023 stays in bytes and 1024 is exactly 1.0 KB. 1,572,864 is 1.5 × 1024², so 1.5 MB. 2uL
        // shl 50 is 2⁵¹, which gives 2048.0 TB because TB is the top unit.
        assertEquals("1023 B", getFormattedFileSize(1023uL))
        assertEquals("1.0 KB", getFormattedFileSize(1024uL))
        assertEquals("1.5 MB", getFormattedFileSize(1_572_864uL))
        assertEquals("2048.0 TB", getFormattedFileSize(2uL shl 50))
    }

    @Test
    fun colourOpacityIsTheAlphaAndMustFitInAByte() {
        assertEquals(EvriNorColors.Primary500.composeColor, EvriNorColors.Primary500.composeColor())
        assertEquals(128 / 255f, EvriNorColors.Primary500.composeColor(128).alpha, 0.01f)
        // 256 and -1 fall outside a byte, so both must throw.
        assertFailsWith<RuntimeException> { EvriNorColors.Primary500.composeColor(256) }
        assertFailsWith<RuntimeException> { EvriNorColors.Primary500.composeColor(-1) }
    }
}
