/*
 * Lets implementers turn a signed Result into a plain Result. Verification uses the root public
 * key from the implementer's clientKeyManagement, and cryptoJson_2 then decodes the verified
 * string. Because verifyAndUnwrap is a member extension, it can be called only within an
 * implementing scope.
 */
package com.evrinor.common.model.general

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import kotlinx.serialization.decodeFromString

interface ResultVerifier {
    val clientKeyManagement: ClientKeyManagement

    // Verifies the signature against the root public key and decodes the signed payload
    fun SignedData<Result>.verifyAndUnwrap(): Result {
        val publicKey = clientKeyManagement.provideRootPublicKey()
        val stringData = CryptoSignature.verifyAndReturnDataAsString(this, publicKey)
        // Decoding runs only after verification returns, and the Result comes back unexamined, so
        // failure variants are returned rather than thrown.
        return cryptoJson_2.decodeFromString<Result>(stringData)
    }
}
