/*
 * Builds and prints a chain of signed links. Each link is a ServiceChainLinkWithPermission that is
 * encoded to a string with cryptoJson_2 and then signed. generateRootChainNode starts a chain with
 * one self-signed ROOT link. attachServerIdentityLink and signAndAddLink each return a new chain
 * with one more link and leave the receiver unchanged. toString(rootKey) walks the links in order
 * and verifies each one with the public key from the link before it.
 */
package com.evrinor.common.model.crypto

import com.evrinor.common.model.general.Transmittable
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignatureSecretKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Chain of signed links, each holding a public key together with its organizational permissions.
 * Every link is signed by the key of the link before it; the first link is signed by the root key.
 */
@Serializable
data class ServerIdentityChainWithPermissions(val chain: List<SignedData<ServiceChainLinkWithPermission>>) : IdentityChain<ServiceChainLinkWithPermission>,
    Transmittable,
    ServerIdentityChainWithPermissionsDataModelMarker {

    companion object {
        /**
         * Owner and signer are both rootIdentifier, and the link is signed with the pair's own
         * secret key, so its publicKey verifies its own signature. By default the link is valid
         * for 3650 days, so validFrom at day 0 gives validUntil at day 3650.
         */
        fun generateRootChainNode(
            rootSigningKeyPair: SignatureKeyPair,
            rootIdentifier: String,
            validFrom: Instant = Clock.System.now(),
            validUntil: Instant = validFrom.plus(3650.toDuration(DurationUnit.DAYS))
        ): ServerIdentityChainWithPermissions {
            val publicKeyWithPermissions = ServiceChainLinkWithPermission(
                owner = rootIdentifier,
                signer = rootIdentifier,
                publicKey = rootSigningKeyPair.publicKey,
                permissions = setOf(OrganizationalPermissions.ROOT),
                validFrom = validFrom,
                validUntil = validUntil
            )
            val secretKey = rootSigningKeyPair.secretKey
            // The signature covers this exact JSON string. toString(rootKey) decodes with the same
            // serializer and cryptoJson_2, so the encoding must stay the same on both sides.
            val dataToBeSignedAsString = cryptoJson_2.encodeToString(ServiceChainLinkWithPermission.serializer(), publicKeyWithPermissions)
            @Suppress("UNCHECKED_CAST")
            val signedPublicKeyWithPermissions = CryptoSignature.signString(dataToBeSignedAsString, secretKey) as SignedData<ServiceChainLinkWithPermission>
            return ServerIdentityChainWithPermissions(listOf(signedPublicKeyWithPermissions))
        }


        /**
         * Sets validUntil to validityStart plus validityDuration, so a start T with 30 days gives
         * T plus 30 days. Signing and appending are handed to signAndAddLink on the given chain.
         * signerSecretKey must match the last link's publicKey, or the new link will not verify in
         * toString(rootKey).
         */
        fun attachServerIdentityLink(
            identifier: String,
            signer: String,
            publicKeyToSign: SignaturePublicKey,
            signerSecretKey: SignatureSecretKey,
            permissions: Set<OrganizationalPermissions>,
            validityStart: Instant = Clock.System.now(),
            validityDuration: Duration,
            chain: ServerIdentityChainWithPermissions
        ): ServerIdentityChainWithPermissions {
            val publicKeyWithPermissions = ServiceChainLinkWithPermission(
                owner = identifier,
                signer = signer,
                publicKey = publicKeyToSign,
                permissions = permissions,
                validFrom = validityStart,
                validUntil = validityStart.plus(validityDuration)
            )
            return chain.signAndAddLink(publicKeyWithPermissions, signerSecretKey)
        }

    }

    /**
     * Encodes the link, signs that string with signingKey, and returns a new chain with the signed
     * link at the end.
     */
    override fun signAndAddLink(
        link: ServiceChainLinkWithPermission,
        signingKey: SignatureSecretKey
    ): ServerIdentityChainWithPermissions {
        val dataToBeSignedAsString = cryptoJson_2.encodeToString(ServiceChainLinkWithPermission.serializer(), link)
        @Suppress("UNCHECKED_CAST")
        val signed = CryptoSignature.signString(dataToBeSignedAsString, signingKey) as SignedData<ServiceChainLinkWithPermission>
        val newChain = ServerIdentityChainWithPermissions(chain + signed)
        return newChain
    }


    // Verifies every link with the key taken from the previously verified link, starting from the root key.
    fun toString(rootKey: SignaturePublicKey): String {
        // The first link is verified against rootKey before the fold, and its publicKey becomes
        // the starting key. An empty chain makes first() throw NoSuchElementException.
        var currentPublicKey: SignaturePublicKey = run {
            val firstData = chain.first()
            val stringData = CryptoSignature.verifyAndReturnDataAsString(firstData, rootKey)
            cryptoJson_2.decodeFromString(ServiceChainLinkWithPermission.serializer(), stringData).publicKey
        }
        // The fold starts again at the first link, this time checked with that link's own
        // publicKey. So the root link must be self-signed, as generateRootChainNode makes it. Each
        // decoded link is added to the result, followed by a newline.
        return chain.fold("") { acc, signedData ->
            val stringData = CryptoSignature.verifyAndReturnDataAsString(signedData, currentPublicKey)
            val verified = cryptoJson_2.decodeFromString(ServiceChainLinkWithPermission.serializer(), stringData)
            // Carrying the key forward after each check is what makes link n+1 depend on link n.
            // If the links are reordered, verification no longer matches.
            currentPublicKey = verified.publicKey
            acc + verified + "\n"
        }
    }

    /**
     * Prints the signed entries as stored, without verifying them, each preceded by a newline and
     * a space.
     */
    override fun toString(): String {
        return chain.fold("") { acc, signedData ->
            acc + "\n " + signedData
        }
    }
}
