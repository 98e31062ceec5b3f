package com.evrinor.crypto.ppe.signatures

import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.utils.conversion.toBase64String
import kotlinx.serialization.serializer

val CRYPTO_SIGNATURE_PUBLIC_KEY_SIZE = 32
val CRYPTO_SIGNATURE_SECRET_KEY_SIZE = 64

fun UByteArray.partialBase64String(): String {
    val base64String = this.toBase64String()
    // Shows only the first and last 8 Base64 characters. A 32-byte key encodes to 44 characters.
    // Input encoding to fewer than 8 characters makes slice throw.
    return "[" + base64String.slice(0..7) + "..." + base64String.slice(base64String.length - 8 until base64String.length) + "]"
}

inline fun <reified SignedType> SignedData<SignedType>.verify(signingKey: SignaturePublicKey): SignedType {
    val stringData = CryptoSignature.verifyAndReturnDataAsString(this, signingKey)
    return cryptoJson_2.decodeFromString(cryptoJson_2.serializersModule.serializer<SignedType>(), stringData)
}
