/*
 * Turns Results into typed values or exceptions. verifyAndDeserialize first checks the SignedData
 * signature against a caller-supplied key and decodes the Result. deserializeAndThrowIfFailure
 * starts from an already decoded Result. Both return Success data cast to T, and raise
 * RuntimeException when that data is not a T. Both print, then rethrow, the exception carried by
 * either failure variant.
 */
package com.evrinor.common.model.general

import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.UseCaseException
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import kotlinx.serialization.decodeFromString

@Throws(CommonServerException::class, UseCaseException::class)
inline fun <reified T> SignedData<Result>.verifyAndDeserialize(
    publicKey: SignaturePublicKey
): T {
    val stringData = CryptoSignature.verifyAndReturnDataAsString(this, publicKey)
    // Decoding as the sealed Result lets this when cover Success, CommonServerFailure and
    // UseCaseFailure without an else branch.
    when (val it = cryptoJson_2.decodeFromString<Result>(stringData)) {
        is Success -> {
            // The is T test works at runtime because T is reified. For example, with T =
            // EmptyResponse, any other data type falls to the RuntimeException.
            when (it.data) {
                is T -> return it.data as T
                else -> throw RuntimeException("Unexpected type $it")
            }
        }
        is CommonServerFailure -> {
            // Printed before the rethrow, so the exception appears on standard output whether or
            // not a caller catches it.
            println(it.exception)
            throw it.exception
        }
        is UseCaseFailure -> {
            println("Use case exception !!! ------------------------------------------------------------------- !!!")
            println(it.exception)
            throw it.exception
        }
    }
}

@Throws(CommonServerException::class, UseCaseException::class)
inline fun <reified T> Result.deserializeAndThrowIfFailure(): T {
    // Branches the same way as verifyAndDeserialize, without any signature check.
    when (val it = this) {
        is Success -> {
            when (it.data) {
                is T -> return it.data as T
                else -> throw RuntimeException("Unexpected type $this")
            }
        }
        is CommonServerFailure -> {
            println(it.exception)
            throw it.exception
        }
        is UseCaseFailure -> {
            println("Use case exception !!! ------------------------------------------------------------------- !!!")
            println(it.exception)
            throw it.exception
        }
    }
}
