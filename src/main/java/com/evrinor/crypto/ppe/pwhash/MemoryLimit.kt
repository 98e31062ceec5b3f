/*
 * Serializable named presets, each carrying a byte count as an Int.
 */
package com.evrinor.crypto.ppe.pwhash

import kotlinx.serialization.Serializable

@Serializable
enum class MemoryLimit(val bytesToUse: Int) {
    /**
     * 67,108,864 bytes is 64 MiB.
     */
    INTERACTIVE(67_108_864),
    MIN(8_192),
    MODERATE(268_435_456),
    SENSITIVE(1_073_741_824)

}
