package com.evrinor.common.model.crypto

import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignatureSecretKey

/**
 * A claim that a public key belongs to someone.
 */
interface IdentityClaim {
    val publicKey: SignaturePublicKey
}

/**
 * A chain of signed claims, each signed by the key of the claim before it.
 */
interface IdentityChain<T : IdentityClaim> {
    fun signAndAddLink(link: T, signingKey: SignatureSecretKey): IdentityChain<T>
}

interface EvriNorPermission

/**
 * A link of a server identity chain holds a permission that the link before it may not grant.
 */
class InvalidServerKeyPermission : RuntimeException("Invalid server key permission")

/**
 * A server identity chain is broken: a link outside its parent's validity, or an expired chain.
 */
class InvalidServerIdentityChain : RuntimeException("Invalid server identity chain")
