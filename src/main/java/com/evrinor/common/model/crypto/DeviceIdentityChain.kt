/*
 * Holds a user's ordered list of signed device links, and can build, verify and print it. Links
 * added by signAndAddLink are signed as their JSON text with the user's secret key. Each link
 * carries a BLAKE2b hash of everything before it: for the first link, the JSON of userId; for link
 * i, the JSON of the first i signed entries. The key-pair signAndAddLink computes that hash from
 * the current chain, so links must be appended in order. The two validators repeat the same walk,
 * checking each signature against the user public key and each stored hash, and throw on the first
 * mismatch; every add returns a new chain.
 */
package com.evrinor.common.model.crypto

import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.hash.CryptoHash
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignatureSecretKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceIdentityChainDataModelMarkerSerializer
import com.evrinor.kotlin.crypto.generichash.crypto_generichash_blake2b_BYTES
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Device identity chain is a chain of elements that is used to establish full identity of a user device
 */
@Serializable(with = DeviceIdentityChainDataModelMarkerSerializer::class)
data class DeviceIdentityChain(
    val userId: EvriNorUserId,
    val chain: List<SignedData<DeviceIdentityLink>>,
) : DeviceIdentityChainDataModelMarker {

    /**
     * Appends an entry the caller already signed and returns a new chain with the same userId. The
     * entry's previous-links hash must already match the current chain, or later validation
     * throws.
     */
    fun signAndAddLinkWithPlaceholderTicket(
        linkSignedByUser: SignedData<DeviceIdentityLink>,
    ): DeviceIdentityChain {
        val withAddedLink = chain + linkSignedByUser
        val ticket = EvriNorIdentityTicket.PLACEHOLDER_TICKER
        return DeviceIdentityChain(
            userId,
            withAddedLink
        )
    }

    /**
     * Add new identity link to existing identity chain
     *
     */
    @Suppress("UNCHECKED_CAST")
    fun signAndAddLink(link: DeviceIdentityLink, userSigningKey: SignatureSecretKey): DeviceIdentityChain {
        // The signed payload is the link's JSON text. The unchecked cast only retypes the result,
        // so verifiers can decode it back with DeviceIdentityLink.serializer().
        val signedByUser = CryptoSignature.signString(cryptoJson_2.encodeToString(link), userSigningKey) as SignedData<DeviceIdentityLink>
        // List plus builds a new list, so this chain's own list is left as it was.
        val withAddedLink = chain + signedByUser

        return DeviceIdentityChain(
            userId,
            withAddedLink
        )
    }

    /**
     * A convenience method for adding an additional link to the chain
     *
     * **WARNING: This doesn't ensure that existing identity link is valid**
     */
    fun signAndAddLink(adderDeviceId: DeviceId, newDeviceId: DeviceId, newDevicePublicKey: SignaturePublicKey, userKeyPair: SignatureKeyPair): DeviceIdentityChain {
        // The hash covers what exists before this append. For an empty chain it hashes the JSON of
        // userId, which matches the validators' first-link check. Otherwise it hashes the JSON of
        // the whole current chain; with two entries, that is what validation recomputes for index
        // 2 via dropLast(3 - 2). The validity window is unbounded.
        val deviceLink = DeviceIdentityLink(
            userId,
            adderDeviceId,
            newDeviceId,
            newDevicePublicKey,
            userKeyPair.publicKey,
            CryptoHash.hashUByteArray(
                (if (chain.isEmpty()) cryptoJson_2.encodeToString(userId) else cryptoJson_2.encodeToString(chain)).encodeToUByteArray(),
                crypto_generichash_blake2b_BYTES,
                null
            ),
            Instant.DISTANT_PAST,
            Instant.DISTANT_FUTURE
        )
       // The user's secret key signs the link, and its public half is stored inside the link.
       return signAndAddLink(deviceLink, userKeyPair.secretKey)
    }

    /**
     * Maps identity chain to device identity links list
     */
    fun mapIntoDeviceIdentityLinkList(rootSigningKey: SignaturePublicKey, userPublicKey: SignaturePublicKey): List<DeviceIdentityLink> {
        // The list is returned only if every signature and hash check passes; any failure throws
        // instead.
        val linkList = ArrayList<DeviceIdentityLink>()
        // chain[0] makes an empty chain throw before any check. The first entry is verified with
        // the user's public key and decoded from its JSON.
        chain[0].let { signedByUser ->
            CryptoSignature.verifyAndReturnDataAsString(
                signedData = signedByUser,
                publicKey = userPublicKey
            ).let { verifiedByUserString ->
                val firstLink = cryptoJson_2.decodeFromString(DeviceIdentityLink.serializer(), verifiedByUserString)
                // The first link must hold BLAKE2b over the JSON of userId, the same input
                // signAndAddLink uses on an empty chain.
                val firstLinkHash = CryptoHash.hashUByteArray(
                    cryptoJson_2.encodeToString(userId).encodeToUByteArray(), //TODO: Calculate and store
                    crypto_generichash_blake2b_BYTES,
                    null
                )
                if (firstLinkHash != firstLink.previousLinksHash) {
                    throw RuntimeException("Hash failure")
                }
                linkList.add(firstLink)
                var previous = firstLink
                for (i in 1 until chain.size) {
                    CryptoSignature.verifyAndReturnDataAsString(chain[i], userPublicKey).let {
                        val link = cryptoJson_2.decodeFromString(DeviceIdentityLink.serializer(), it)
                        // dropLast(chain.size - i) keeps the first i signed entries; with 4
                        // entries and i = 3 it hashes entries 0 to 2. So each link commits to all
                        // signed entries before it, signatures included.
                        val expectedHash = CryptoHash.hashUByteArray(
                            cryptoJson_2.encodeToString(
                                chain.dropLast(
                                    chain.size - i
                                )
                            ).encodeToUByteArray(),
                            crypto_generichash_blake2b_BYTES,
                            null
                        )
                        if (expectedHash != link.previousLinksHash) {
                            throw RuntimeException("Hash failure")
                        }
                        previous = link
                        linkList.add(link)
                    }
                }
            }
        }
        return linkList
    }

    /**
     * Iterate over identity chain and return last link if all signatures are correct, or throw
     *
     * Method validates identity chain only, not individual links
     *
     */
    fun validateAndReturnLastLink(rootSigningKey: SignaturePublicKey, userPublicKey: SignaturePublicKey, placeholderTicketAllowed: Boolean = false): DeviceIdentityLink {
        // Runs the same signature and hash walk as mapIntoDeviceIdentityLinkList but keeps only
        // the last decoded link.
        var lastLink = chain[0].let { signedByUser ->
            CryptoSignature.verifyAndReturnDataAsString(
                signedData = signedByUser,
                publicKey = userPublicKey
            ).let { verifiedByUserString ->
                val firstLink = cryptoJson_2.decodeFromString(DeviceIdentityLink.serializer(), verifiedByUserString)
                val firstLinkHash = CryptoHash.hashUByteArray(
                    cryptoJson_2.encodeToString(userId).encodeToUByteArray(), //TODO: Calculate and store
                    crypto_generichash_blake2b_BYTES,
                    null
                )
                if (firstLinkHash != firstLink.previousLinksHash) {
                    throw RuntimeException("Hash failure")
                }
                var previous = firstLink
                for (i in 1 until chain.size) {
                    CryptoSignature.verifyAndReturnDataAsString(chain[i], userPublicKey).let {
                        val link = cryptoJson_2.decodeFromString(DeviceIdentityLink.serializer(), it)
                        val expectedHash = CryptoHash.hashUByteArray(
                            cryptoJson_2.encodeToString(
                                chain.dropLast(
                                    chain.size - i
                                )
                            ).encodeToUByteArray(),
                            crypto_generichash_blake2b_BYTES,
                            null
                        )
                        if (expectedHash != link.previousLinksHash) {
                            throw RuntimeException("Hash failure")
                        }
                        previous = link
                    }
                }
                // The last link verified in the loop becomes the result; for a one-entry chain the
                // loop never runs, so it is the first link.
                previous
            }
        }
        return lastLink
    }

    /**
     * Dump whole identity chain into readable string for debugging purposes
     */
    fun debugChainContentsString(rootSigningKey: SignaturePublicKey, userPublicKey: SignaturePublicKey, printServerChain: Boolean = false): String {
        // Decoding through mapIntoDeviceIdentityLinkList means the dump also verifies the chain
        // and throws on a bad signature or hash instead of printing it.
        val mapped = mapIntoDeviceIdentityLinkList(rootSigningKey, userPublicKey) //TODO: Optimize
        val stringBuilder = StringBuilder()
        stringBuilder.append("******************* Identity chain ($userId start ******************")
        stringBuilder.append('\n')
        // Writes one block per link, labelled by its position, with each printed field on its own
        // line.
        mapped.forEachIndexed { index, deviceIdentityLink ->
            stringBuilder.append("Link position $index")
                .append('\n')
                .append("userId: ${deviceIdentityLink.userId}")
                .append('\n')
                .append("signerId: ${deviceIdentityLink.signerId}")
                .append('\n')
                .append("deviceId: ${deviceIdentityLink.deviceId}")
                .append('\n')
                .append("devicePublicKey: ${deviceIdentityLink.devicePublicKey}")
                .append('\n')
                .append("userSignaturePublicKey: ${deviceIdentityLink.userSignaturePublicKey}")
                .append('\n')
                .append("previousLinksHash: ${deviceIdentityLink.previousLinksHash}")
                .append('\n')
                .append("validFrom: ${deviceIdentityLink.validFrom}")
                .append('\n')
                .append("validUntil: ${deviceIdentityLink.validUntil}")
                .append('\n')
        }
        stringBuilder.append("******************* Identity chain ($userId end ******************")
        stringBuilder.append('\n')
        return stringBuilder.toString()
    }

}
