package com.evrinor.crypto.ppe.signatures

/**
 * The signature does not match the data under the given public key.
 */
class CryptoSignatureValidationFailed : RuntimeException("Signature validation failed")
