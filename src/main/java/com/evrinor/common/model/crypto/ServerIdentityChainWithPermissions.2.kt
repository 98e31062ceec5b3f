/*
 * Validates a signed chain of server identity links that starts from a root signing key. Each
 * entry is verified with the previous link's public key, must have permissions the previous link
 * allows, and must have a validity window inside the previous one. The last link must also be
 * valid at the clock's current time. validateChain reports the outcome as a Boolean, while
 * validateAndGetLastLink throws on failure and returns the last link; the two public-key helpers
 * call it with or without the time check. chainDisplayString walks the same chain to render each
 * link as text.
 */
package com.evrinor.common.model.crypto

import com.evrinor.crypto.ppe.signatures.CRYPTO_SIGNATURE_PUBLIC_KEY_SIZE
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

val DEFAULT_SERVER_PERMISSION_VALIDITY = 60.days
val chainLogger = LoggerFactory.createLogger("IdentityChain")

/**
 * Placeholder substituted for a link that fails a check; its validity window is the single second
 * after Instant.DISTANT_PAST, so a present-day clock fails the final time check against it.
 */
val INVALID_LINK = ServiceChainLinkWithPermission(
    "INVALID",
    "INVALID",
    SignaturePublicKey(UByteArray(CRYPTO_SIGNATURE_PUBLIC_KEY_SIZE) { it.toUByte() }),
    setOf(),
    Instant.DISTANT_PAST,
    Instant.DISTANT_PAST + 1.seconds
)

/**
 * Read by validateAndGetLastLink and chainDisplayString to log permission sets and out-of-window
 * links; the private setter limits writes to this file.
 */
var debugChainValidation = false
    private set


fun ServerIdentityChainWithPermissions.Companion.validateChain(
    signatureChain: ServerIdentityChainWithPermissions,
    rootSigningKey: SignaturePublicKey,
    clock: Clock = Clock.System,
    logger: Logger? = null
): Boolean {
    // Time is read once, so every check in this call compares against the same instant.
    val currentInstant = clock.now()
    var valid = true
    // Failures while reading or verifying the first entry, such as an empty chain, are logged and
    // replaced by INVALID_LINK instead of propagating.
    val rootLink = try {
        val firstEntry = signatureChain.chain[0]
        val tempRootLink = CryptoSignature.verifyAndReturnData<ServiceChainLinkWithPermission>(
            firstEntry, rootSigningKey
        )
        if (!(tempRootLink.permissions.contains(OrganizationalPermissions.ROOT) || tempRootLink.permissions.contains(
                OrganizationalPermissions.SUB_ROOT
            ))
        ) {
            throw InvalidServerKeyPermission()
        }
        tempRootLink
    } catch (e: Exception) {
        logger?.error("Server identity chain validation failed", e)
        INVALID_LINK
    }

    // The root link must certify the root key itself; a different key marks the chain invalid, but
    // the walk still continues.
    if (!rootLink.publicKey.data.contentEquals(rootSigningKey.data)) {
        valid = false
    }

    var previousLink = rootLink
    // Failures inside the loop set valid to false and substitute INVALID_LINK rather than
    // stopping, so later entries are checked against the placeholder's key and window.
    for (index in 1 until signatureChain.chain.size) {
        val currentLink = try {
            val entry = signatureChain.chain[index]
            val tempCurrentLink = CryptoSignature.verifyAndReturnData<ServiceChainLinkWithPermission>(
                entry, previousLink.publicKey
            )
            tempCurrentLink
        } catch (e: Exception) {
            valid = false
            INVALID_LINK
        }
        val permissionLink = if (OrganizationalPermissions.checkPermission(
                previousLink.permissions,
                currentLink.permissions
            )
        ) {
            currentLink
        } else {
            valid = false
            INVALID_LINK
        }

        // The child window must nest inside the parent's: with a parent valid from day 0 to day
        // 60, a child valid from day 10 to day 70 fails because it ends later.
        val timeLink = if (previousLink.validFrom <= permissionLink.validFrom && previousLink.validUntil >= permissionLink.validUntil) {
            currentLink
        } else {
            valid = false
            INVALID_LINK
        }
        previousLink = timeLink
    }
    // Only the last link is compared with the current time; earlier links only need to nest within
    // their parents.
    if (currentInstant < previousLink.validFrom || currentInstant > previousLink.validUntil) {
        valid = false
        previousLink = INVALID_LINK
    }
    return valid
}

/**
 * Verifies each link of the chain with the public key of the previous link (the first one with the root key),
 * checks that every link's permissions are allowed by the previous link and that its validity lies within
 * the previous link's validity, and returns the last link.
 */
fun ServerIdentityChainWithPermissions.validateAndGetLastLink(
    rootSigningKey: SignaturePublicKey,
    clock: Clock = Clock.System,
    ignoreTime: Boolean = false
): ServiceChainLinkWithPermission {
    var valid = true
    val currentInstant = clock.now()
    // Unlike validateChain, an empty chain, a bad signature or a disallowed permission throws
    // immediately here instead of being collected in valid.
    val firstEntry = this.chain[0]
    val rootLink = CryptoSignature.verifyAndReturnData<ServiceChainLinkWithPermission>(
        firstEntry, rootSigningKey
    )

    if (!(rootLink.permissions.contains(OrganizationalPermissions.ROOT) || rootLink.permissions.contains(
            OrganizationalPermissions.SUB_ROOT
        ))
    ) {
        throw InvalidServerKeyPermission()
    }

    if (!rootLink.publicKey.data.contentEquals(rootSigningKey.data)) {
        valid = false
    }

    var previousLink = rootLink
    var previousPermission = previousLink.permissions
    this.chain.subList(1, this.chain.size).forEach { entry ->
        val currentLink = CryptoSignature.verifyAndReturnData<ServiceChainLinkWithPermission>(
            entry, previousLink.publicKey
        )
        if (debugChainValidation) {
            chainLogger.debug(previousPermission.joinToString())
            chainLogger.debug(currentLink.permissions.joinToString())
        }

        if (!OrganizationalPermissions.checkPermission(
                previousPermission,
                currentLink.permissions
            )
        ) {
            throw InvalidServerKeyPermission()
        }
        // A window outside the parent's only marks the chain invalid; the loop keeps walking, so
        // debug output covers every link before the final throw.
        if (previousLink.validFrom > currentLink.validFrom || previousLink.validUntil < currentLink.validUntil) {
            if (debugChainValidation) {
                chainLogger.debug("Previous: $previousLink")
                chainLogger.debug("Current: $currentLink")
            }
            valid = false
        }
        previousLink = currentLink
        previousPermission = previousLink.permissions
    }
    // With ignoreTime set, the last link is returned even when its window excludes the current
    // time, but nesting violations still throw.
    if (!ignoreTime && (currentInstant < previousLink.validFrom || currentInstant > previousLink.validUntil)) {
        valid = false
        previousLink = INVALID_LINK
    }
    if (!valid) {
        throw InvalidServerIdentityChain()
    }
    return previousLink
}

/**
 * Uses the system clock and enforces the current-time check.
 */
fun ServerIdentityChainWithPermissions.validateAndGetLastPublicKey(rootSigningKey: SignaturePublicKey): SignaturePublicKey {
    return this.validateAndGetLastLink(rootSigningKey).publicKey
}

/**
 * Passes ignoreTime, so a last link that is expired or not yet valid is still accepted when
 * signatures, permissions and nesting hold.
 */
fun ServerIdentityChainWithPermissions.validateAndGetLastPublicKeyIgnoringTime(rootSigningKey: SignaturePublicKey): SignaturePublicKey {
    return this.validateAndGetLastLink(rootSigningKey, Clock.System, true).publicKey
}

/**
 * Emits one block of owner, signer, permissions and validity lines per link, root first. Validity
 * windows are printed but never compared, and only a root key mismatch sets valid to false.
 */
fun ServerIdentityChainWithPermissions.chainDisplayString(rootSigningKey: SignaturePublicKey): String {
    val stringBuilder = StringBuilder()

    var valid = true
    val firstEntry = this.chain[0]
    val rootLink = CryptoSignature.verifyAndReturnData<ServiceChainLinkWithPermission>(
        firstEntry, rootSigningKey
    )

    if (!(rootLink.permissions.contains(OrganizationalPermissions.ROOT) || rootLink.permissions.contains(
            OrganizationalPermissions.SUB_ROOT
        ))
    ) {
        throw InvalidServerKeyPermission()
    }
    stringBuilder.appendLine("-------ROOT--------")
    stringBuilder.appendLine("Owner ${rootLink.owner}")
    stringBuilder.appendLine("Signer ${rootLink.signer}")
    stringBuilder.appendLine("Permissions ${rootLink.permissions}")
    stringBuilder.appendLine("Validity from ${rootLink.validFrom}")
    stringBuilder.appendLine("Validity until ${rootLink.validUntil}")
    if (!rootLink.publicKey.data.contentEquals(rootSigningKey.data)) {
        valid = false
    }

    var previousLink = rootLink
    var previousPermission = previousLink.permissions
    this.chain.subList(1, this.chain.size).forEach { entry ->
        val currentLink = CryptoSignature.verifyAndReturnData<ServiceChainLinkWithPermission>(
            entry, previousLink.publicKey
        )
        if (debugChainValidation) {
            chainLogger.debug(previousPermission.joinToString())
            chainLogger.debug(currentLink.permissions.joinToString())
        }

        if (!OrganizationalPermissions.checkPermission(
                previousPermission,
                currentLink.permissions
            )
        ) {
            throw InvalidServerKeyPermission()
        }

        stringBuilder.appendLine("---------------------")
        stringBuilder.appendLine("Owner ${currentLink.owner}")
        stringBuilder.appendLine("Signer ${currentLink.signer}")
        stringBuilder.appendLine("Permissions ${currentLink.permissions}")
        stringBuilder.appendLine("Validity from ${currentLink.validFrom}")
        stringBuilder.appendLine("Validity until ${currentLink.validUntil}")


        previousLink = currentLink
        previousPermission = previousLink.permissions
    }

    // Throwing discards the accumulated text, so callers get either the full listing or
    // InvalidServerIdentityChain.
    if (!valid) {
        stringBuilder.appendLine("Validation failed!")
        throw InvalidServerIdentityChain()
    }
    return stringBuilder.toString()
}
