package com.evrinor.crypto.ppe.utils

import kotlinx.serialization.Serializable

/**
 * A secret: its bytes never appear in toString.
 */
@Serializable
abstract class ConfidentialCryptoParameter : CryptoParameter() {
    override fun toString(): String = "${this::class.simpleName}([confidential, ${data.size} bytes])"
}
