/*
 * Byte-backed parameter that can be erased: erase() passes the held array to LibsodiumUtil.memzero
 * to zero its bytes.
 */
package com.evrinor.crypto.ppe.utils

import com.evrinor.kotlin.crypto.util.LibsodiumUtil
import kotlinx.serialization.Serializable

@Serializable
abstract class CryptoParameter: BackedByUByteArrayWithEqualsAndOverride(), Eraseable {
    override fun erase() {
        LibsodiumUtil.memzero(data)
    }
}
