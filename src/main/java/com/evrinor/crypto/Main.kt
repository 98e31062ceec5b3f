package com.evrinor.crypto

import com.evrinor.crypto.ppe.kdf.KeyDerivation
import com.evrinor.kotlin.crypto.LibsodiumInitializer
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    runBlocking {
        println("Crypto")
        // The library is initialized first so it is ready before any key derivation runs.
        LibsodiumInitializer.initialize()
        val rootKey = KeyDerivation.keygen()
        // Both keys are derived from one root key; secret bytes are not printed.
        println("Symmetric key: " + KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(1u, "SAEAD===", rootKey))
        println("Asymmetric public key: " + KeyDerivation.deriveAsymmetricAuthenticatedEncryptionSecretKeyPair(2u, "AAEAD===", rootKey).publicKey.toBase64String())
    }
}
