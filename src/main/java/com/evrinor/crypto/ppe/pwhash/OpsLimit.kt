/*
 * Serializable named presets, each carrying an unsigned operation count.
 */
package com.evrinor.crypto.ppe.pwhash

import kotlinx.serialization.Serializable

@Serializable
enum class OpsLimit(val optToUse: ULong) {
    INTERACTIVE(2UL),
    /**
     * The largest value an unsigned 32-bit integer can hold.
     */
    MAX(4_294_967_295UL),
    MIN(1UL),
    MODERATE(3UL),
    SENSITIVE(4UL)

}
