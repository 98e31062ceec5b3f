/*
 * Groups a public key and a secret key into one immutable value.
 */
package com.evrinor.crypto.ppe.aead

data class AsymmetricAuthenticatedEncryptionKeyPair (
    val publicKey: AsymmetricAuthenticatedEncryptionPublicKey,
    val secretKey: AsymmetricAuthenticatedEncryptionSecretKey
)
