/*
 * Builds shared test fixtures for a signed identity hierarchy. A fixed root keyset signs deployer
 * links, the shared deployer signs server links, and a server keyset signs each device's identity
 * ticket, so each link in the chain depends on values declared earlier. Top-level vals without
 * lazy run at file initialization in declaration order, and testStorageKey pulls in the lazy root
 * keyset. setupMockDeploymentKeySet exposes the shared server keyset and the root public key to a
 * Kodein DI container.
 */
package com.evrinor.common.test

import com.evrinor.common.model.crypto.DeployerKeySet
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.DeviceIdentityChain
import com.evrinor.common.model.crypto.DeviceIdentityLink
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.common.model.crypto.EvriNorIdentityTicket
import com.evrinor.common.model.crypto.OrganizationalPermissions
import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.common.model.crypto.ServerKeySet
import com.evrinor.common.model.crypto.ServerPermissions
import com.evrinor.common.model.crypto.ServiceChainLinkWithPermission
import com.evrinor.common.model.crypto.TicketValidityAndChain
import com.evrinor.common.model.crypto.UniversalKeySet
import com.evrinor.common.model.crypto.generateStorageKeyFromUniversalKeySet
import com.evrinor.common.model.crypto.validateAndGetLastLink
import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.model.user.PrivilegedUserId
import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.hash.CryptoHash
import com.evrinor.crypto.ppe.kdf.KdfKey
import com.evrinor.crypto.ppe.kdf.KeyDerivation
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.utils.cryptoJson
import com.evrinor.kotlin.crypto.generichash.crypto_generichash_blake2b_BYTES
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import com.evrinor.utils.conversion.ubyteArrayFromBase64String
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

/**
 * Created from a constant KDF key, so every run gets the same root signature key pair and
 * identifier; the default deployer and server chains lead back to it.
 */
val testRootUniversalKeySet by lazy {
    UniversalKeySet.createFromKdfKey(
        KdfKey("M_Sy1IkpQf38gGkgCx8Px3INgAGUVxIqHPJYmFy2s8k=".ubyteArrayFromBase64String()),
        "Test root keyset"
    )
}

/**
 * The chain starts with this node, built from the root signature key pair; testDeployerKeySet
 * appends deployer links to it by default.
 */
val testRootChainNode by lazy {
    ServerIdentityChainWithPermissions.generateRootChainNode(testRootUniversalKeySet.signatureKeyPair, "ServerTestKeyRoot")
}

/**
 * This is not lazy, so it forces testRootUniversalKeySet at initialization; it is the storage key
 * for every DeployerKeySet and ServerKeySet built here.
 */
val testStorageKey = generateStorageKeyFromUniversalKeySet(testRootUniversalKeySet)

/**
 * The root node uses a freshly generated key pair unrelated to testRootUniversalKeySet, so a chain
 * built on it has a different root public key than the fixed one.
 */
fun randomRootChainNode() =
    ServerIdentityChainWithPermissions.generateRootChainNode(CryptoSignature.generateKeyPair(), "ServerTestKeyRoot")

/**
 * testServerKeySet signs every server link with this deployer's secret key, so it must stay
 * declared before commonTestIdentityServerKeySet.
 */
val commonTestDeployerKeySet = testDeployerKeySet("testDeployerKeySet")

val commonTestIdentityServerKeySet = testServerKeySet("CommonTestIdentityServer")

/**
 * Returns a deployer keyset whose chain is a root node plus one DEPLOY_SERVER link naming the test
 * root as signer. The flags give variants: makeExpired moves the validity window into the past,
 * useRandomRootNode swaps the root node, and useInvalidSigner signs with an unrelated key. The
 * deployer keyset is freshly generated on each call, so two calls with the same name give
 * different keys.
 */
fun testDeployerKeySet(
    deployerName: String,
    makeExpired: Boolean = false,
    useRandomRootNode: Boolean = false,
    useInvalidSigner: Boolean = false
): DeployerKeySet {
    val deployerUniversalKeySet = UniversalKeySet.generateUniversalKeySet(deployerName)
    val chainNode = if (useRandomRootNode) randomRootChainNode() else testRootChainNode
    val now = Clock.System.now()
    val validFrom = if (!makeExpired) {
        now
    } else {
        // In the expired case the window runs from two days ago to one day ago, so it is ordered
        // but already over; for example, now at day 10 gives days 8 to 9.
        now.minus(2.days)
    }
    val validUntil = if (!makeExpired) {
        (now + 356.days)
    } else {
        (now - 1.days)
    }


    val deployerLink = ServiceChainLinkWithPermission(
        owner = deployerUniversalKeySet.identifier,
        signer = testRootUniversalKeySet.identifier,
        publicKey = deployerUniversalKeySet.signatureKeyPair.publicKey,
        permissions = setOf(OrganizationalPermissions.DEPLOY_SERVER),
        validFrom = validFrom,
        validUntil = validUntil
    )
    // With useInvalidSigner the link still names testRootUniversalKeySet as signer, but the
    // signature comes from a key derived from a new random KDF key.
    val rootSecretKey = if (useInvalidSigner) {
        UniversalKeySet.createFromKdfKey(KeyDerivation.keygen(), "Random").signatureKeyPair.secretKey
    } else {
        testRootUniversalKeySet.signatureKeyPair.secretKey
    }
    val deployerChain = chainNode.signAndAddLink(
        link = deployerLink,
        signingKey = rootSecretKey
    )
    return DeployerKeySet.createFromUniversalKeyAndChain(
        deployerUniversalKeySet,
        testStorageKey,
        deployerChain
    )
}

/**
 * Derives the server keyset from the name: the JSON-encoded name is hashed to 32 bytes and used as
 * the KDF key, so the same name gives the same keys on every call and run. The link grants
 * SIGN_USER_PUBLIC_KEY plus the given serverPermissions for 60 days from now.
 */
fun testServerKeySet(serverName: String, serverPermissions: Set<ServerPermissions> = setOf()): ServerKeySet {
    val now = Clock.System.now()
    val serverUniversalKeySet = UniversalKeySet.createFromKdfKey(
        KdfKey(CryptoHash.hashUByteArray(cryptoJson.encodeToString(serverName).encodeToUByteArray(), 32, null).data),
        "Server keyset $serverName"
    )
    val serverLink = ServiceChainLinkWithPermission(
        owner = serverUniversalKeySet.identifier,
        signer = commonTestDeployerKeySet.universalKeySet.identifier,
        publicKey = serverUniversalKeySet.signatureKeyPair.publicKey,
        permissions = setOf(OrganizationalPermissions.SIGN_USER_PUBLIC_KEY),
        validFrom = now,
        validUntil = now + 60.days,
        serverPermissions = serverPermissions
    )
    // Appending to the deployer's chain yields root, then deployer, then server.
    val serverIdentityChain = commonTestDeployerKeySet.identityChain.signAndAddLink(
        link = serverLink,
        signingKey = commonTestDeployerKeySet.universalKeySet.signatureKeyPair.secretKey
    )
    return ServerKeySet.createFromUniversalKeyAndChain(
        serverUniversalKeySet,
        testStorageKey,
        serverIdentityChain
    )

}

//Test user + mock client part

val commonTestUserUniversalKeySet = UniversalKeySet.generateUniversalKeySet("TestUserKeySet")

val commonTestUserUserId = testUserId(1000u)

val commonTestUserUserId2 = testUserId(1001u)

val commonTestDeviceId = DeviceId(commonTestUserUserId, "11111111112222222222333333-CommonTestDeviceId")

val commonTestDeviceId2 = DeviceId(commonTestUserUserId, "1111111111222222222233333-CommonTestDeviceId2")

val commonTestDeviceName = "CommonTestDeviceName"

val commonTestDeviceName2 = "CommonTestDeviceName2"


val commonTestUserName = "TestUserName"

val commonTestDeviceKeyPair = CryptoSignature.generateKeyPair()

val commonTestDevice2KeyPair = CryptoSignature.generateKeyPair()

val commonTestUserSyncSymmetricKey = SymmetricAuthenticatedEncryption.keygen()

val commonPrivilegedUserId = PrivilegedUserId.TEST

/**
 * The user id is a fixed prefix followed by the decimal id left-padded with zeros to ten digits;
 * 1000u ends in "0000001000".
 */
fun testUserId(id: UInt = 0u): EvriNorUserId {
    if (id > 9_999_000_000U) {
        throw RuntimeException("Invalid test id $id. Max value 999_000_000U")
    } else {
        return EvriNorUserId("11111111112222222222333333333344445${id.toString().padStart(10, '0')}")
    }
}

/**
 * This uses the same padding as testUserId, so 7u ends in "0000000007"; ids above 999_000_000
 * throw RuntimeException.
 */
fun testDeviceId(userId: EvriNorUserId, id: UInt = 0u): DeviceId {
    if (id > 999_000_000U) {
        throw RuntimeException("Invalid test id $id. Max value 999_000_000U")
    } else {
        return DeviceId(userId,"11111111112222222222333333333344445${id.toString().padStart(10, '0')}")
    }
}

/**
 * Validates the server chain against rootPublicKey and uses its last link's owner, under
 * EvriNorUserId.SYSTEM, as the signer id of a device link signed by the user's secret key. That
 * link is then wrapped in a validity window signed by the server's secret key. The same signed
 * link forms the device chain and the ticket chain, and the device type is always ANDROID.
 */
fun getTestDevice(
    userId: EvriNorUserId,
    deviceId: DeviceId,
    deviceName: String,
    deviceKeyPair: SignatureKeyPair,
    userKeyPair: SignatureKeyPair,
    serverKeySet: ServerKeySet,
    rootPublicKey: SignaturePublicKey,
    useExpiredTicket: Boolean = false
): Device {
    val serverIdentityChain = serverKeySet.identityChain
    val lastLinkOfServerIdenityChain = serverIdentityChain.validateAndGetLastLink(rootPublicKey)

    // This is the only link in the chain, so previousLinksHash is the hash of the JSON-encoded
    // userId, crypto_generichash_blake2b_BYTES long.
    val deviceIdentityLink = DeviceIdentityLink(
        userId = userId,
        signerId = DeviceId(EvriNorUserId.SYSTEM, lastLinkOfServerIdenityChain.owner),
        deviceId = deviceId,
        devicePublicKey = deviceKeyPair.publicKey,
        userSignaturePublicKey = userKeyPair.publicKey,
        previousLinksHash = CryptoHash.hashUByteArray(
            cryptoJson.encodeToString(userId).encodeToUByteArray(),
            crypto_generichash_blake2b_BYTES,
            null
        ),
        validFrom = Instant.DISTANT_PAST,
        validUntil = Instant.DISTANT_PAST
    )
    val linkSignedByUser = CryptoSignature.sign(deviceIdentityLink, userKeyPair.secretKey)
    val ticketValidityAndChain =
        if (!useExpiredTicket) {
            // A valid ticket runs from five minutes ago to one day minus five minutes from now;
            // now at 12:00 gives 11:55 to 11:55 the next day.
            TicketValidityAndChain(
                listOf(linkSignedByUser),
                Clock.System.now().minus(5.minutes),
                Clock.System.now().plus(
                    1.days.minus(5.minutes)
                )
            )
        } else {
            // An expired ticket runs from two days ago until 23 hours 55 minutes ago; now at day 3
            // 12:00 gives day 1 12:00 to day 2 12:05.
            TicketValidityAndChain(
                listOf(linkSignedByUser),
                Clock.System.now().minus(2.days),
                Clock.System.now().minus(
                    1.days.minus(5.minutes)
                )
            )
        }
    // The signing key belongs to the same server keyset whose chain goes beside it in the ticket.
    val signedTicketValidityAndChain = CryptoSignature.sign(
        ticketValidityAndChain,
        serverKeySet.universalKeySet.signatureKeyPair.secretKey
    )
    val evriNorIdentityTicket = EvriNorIdentityTicket(serverIdentityChain, signedTicketValidityAndChain)
    val deviceChain = DeviceIdentityChain(userId = userId, chain = listOf(linkSignedByUser))
    val device = Device(
        userId = userId,
        deviceId = deviceId,
        name = deviceName,
        deviceType = DeviceType.ANDROID,
        publicKey = deviceKeyPair.publicKey,
        userSignaturePublicKey = userKeyPair.publicKey,
        deviceIdentityChain = deviceChain,
        evriNorIdentityTicket = evriNorIdentityTicket
    )
    return device
}

val commonTestUserDevice = getTestDevice(
    commonTestUserUserId,
    commonTestDeviceId,
    commonTestDeviceName,
    commonTestDeviceKeyPair,
    commonTestUserUniversalKeySet.signatureKeyPair,
    commonTestIdentityServerKeySet,
    testRootUniversalKeySet.signatureKeyPair.publicKey
)

val commonTestUserDevice2 = getTestDevice(
    commonTestUserUserId,
    commonTestDeviceId2,
    commonTestDeviceName2,
    commonTestDevice2KeyPair,
    commonTestUserUniversalKeySet.signatureKeyPair,
    commonTestIdentityServerKeySet,
    testRootUniversalKeySet.signatureKeyPair.publicKey
)

/**
 * This differs from commonTestUserDevice only in userId; the device id, device key pair and user
 * key pair are shared.
 */
val commonTestUser2Device = getTestDevice(
    commonTestUserUserId2,
    commonTestDeviceId,
    commonTestDeviceName,
    commonTestDeviceKeyPair,
    commonTestUserUniversalKeySet.signatureKeyPair,
    commonTestIdentityServerKeySet,
    testRootUniversalKeySet.signatureKeyPair.publicKey
)

/**
 * The final true selects the expired ticket window; the device id is a literal rather than one
 * from testDeviceId.
 */
val commonTestUserDeviceWithExpiredTicket = getTestDevice(
    commonTestUserUserId,
    DeviceId(commonTestUserUserId, "CommonTestDeviceIdWithExpiredTicket"),
    commonTestDeviceName,
    commonTestDeviceKeyPair,
    commonTestUserUniversalKeySet.signatureKeyPair,
    commonTestIdentityServerKeySet,
    testRootUniversalKeySet.signatureKeyPair.publicKey,
    true
)

/**
 * This builds the same device as commonTestUserDevice for any userId, and the server keyset
 * validates against the fixed root as in the other fixtures.
 */
fun getTestDeviceWithSpecificId(userId: EvriNorUserId) =
    getTestDevice(
        userId,
        commonTestDeviceId,
        commonTestDeviceName,
        commonTestDeviceKeyPair,
        commonTestUserUniversalKeySet.signatureKeyPair,
        commonTestIdentityServerKeySet,
        testRootUniversalKeySet.signatureKeyPair.publicKey
    )

/**
 * The decoder accepts lenient input and ignores unknown keys, and it permits non-primitive map
 * keys. The common serializers module resolves the shared model types.
 */
val evrinorServerTestHelperJson = Json {
    isLenient = true
    ignoreUnknownKeys = true
    allowStructuredMapKeys = true
    serializersModule = evrinorCommonSerializersModule
}

/**
 * Both bindings are singletons, so anything resolving ServerKeySet or the "RootSignaturePublicKey"
 * tag from this DI container gets the shared server keyset and the root key that signed its chain.
 */
fun DI.MainBuilder.setupMockDeploymentKeySet() {
    bind<ServerKeySet> {
        singleton {
            commonTestIdentityServerKeySet
        }
    }

    bind<SignaturePublicKey>(tag = "RootSignaturePublicKey") {
        singleton {
            testRootUniversalKeySet.signatureKeyPair.publicKey
        }
    }
}
