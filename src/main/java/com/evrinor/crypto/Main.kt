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
        // The derived keys are discarded; these calls only exercise derivation from one root key.
        KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(1u, "SAEAD===", rootKey)
        KeyDerivation.deriveAsymmetricAuthenticatedEncryptionSecretKeyPair(2u, "AAEAD===", rootKey)
    }
}
