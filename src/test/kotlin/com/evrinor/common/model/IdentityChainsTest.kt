/*
 * Checks that server and device identity chains validate against the test root key, and that
 * changed, forged, foreign or expired chains are refused. It also checks that a signed Result
 * reads back as its payload or as the exception it carries. CryptoInitializer gets the common
 * serializers module before each test.
 */
package com.evrinor.common.model

import com.evrinor.common.model.crypto.DeviceIdentityChain
import com.evrinor.common.model.crypto.InvalidServerIdentityChain
import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.common.model.crypto.validateAndGetLastLink
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.ServerIdentifier
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.verifyAndDeserialize
import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.common.test.commonTestUserDevice
import com.evrinor.common.test.testDeployerKeySet
import com.evrinor.common.test.testRootUniversalKeySet
import com.evrinor.common.test.testServerKeySet
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignedData
import kotlinx.serialization.json.Json
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class IdentityChainsTest {
    private val rootKey get() = testRootUniversalKeySet.signatureKeyPair.publicKey

    @BeforeTest
    fun start() {
        CryptoInitializer.initialize(Json { serializersModule = evrinorCommonSerializersModule })
    }

    /**
     * Adds one to the third-last byte, wrapping 255 to 0, so the data keeps its length but no
     * longer verifies.
     */
    private fun <T> SignedData<T>.withChangedByte(): SignedData<T> = SignedData(data.copyOf().also { it[it.size - 3] = (it[it.size - 3] + 1u).toUByte() })

    @Test
    fun aServerChainFromTheTestRootValidatesAndABrokenOneIsRefused() {
        val chain = testServerKeySet("ChainTestServer").identityChain
        // The last link's owner is the server's identifier.
        assertEquals(testServerKeySet("ChainTestServer").universalKeySet.identifier, chain.validateAndGetLastLink(rootKey).owner)

        // Only the third link changes, and the chain is refused as a whole.
        val changed = ServerIdentityChainWithPermissions(chain.chain.mapIndexed { index, link -> if (index == 2) link.withChangedByte() else link })
        assertFailsWith<CryptoSignatureValidationFailed> { changed.validateAndGetLastLink(rootKey) }
        // A valid chain checked against some other root key fails.
        assertFailsWith<CryptoSignatureValidationFailed> { chain.validateAndGetLastLink(CryptoSignature.generateKeyPair().publicKey) }
        // A chain from another root, one signed by an invalid signer and an expired one; the
        // expired one fails with InvalidServerIdentityChain, the other two on the signature.
        assertFailsWith<CryptoSignatureValidationFailed> { testDeployerKeySet("foreign", useRandomRootNode = true).identityChain.validateAndGetLastLink(rootKey) }
        assertFailsWith<CryptoSignatureValidationFailed> { testDeployerKeySet("forged", useInvalidSigner = true).identityChain.validateAndGetLastLink(rootKey) }
        assertFailsWith<InvalidServerIdentityChain> { testDeployerKeySet("expired", makeExpired = true).identityChain.validateAndGetLastLink(rootKey) }
    }

    @Test
    fun aDeviceChainValidatesAndAForgedOneIsRefused() {
        commonTestUserDevice.validate(rootKey)

        val userKeyPair = CryptoSignature.generateKeyPair()
        val userId = EvriNorUserId.random()
        val adder = DeviceId.random(userId)
        val newDevice = DeviceId.random(userId)
        val newDeviceKey = CryptoSignature.generateKeyPair().publicKey
        // The first link is added by the adder device for itself and signed with the user key
        // pair.
        val firstLink = DeviceIdentityChain(userId, listOf()).signAndAddLink(adder, adder, newDeviceKey, userKeyPair)
        val chain = firstLink.signAndAddLink(adder, newDevice, newDeviceKey, userKeyPair)
        assertEquals(newDevice, chain.validateAndReturnLastLink(rootKey, userKeyPair.publicKey).deviceId)

        // This is the same link as the chain's second one, but signed with a fresh key pair
        // instead of the user's.
        val forged = firstLink.signAndAddLink(adder, newDevice, newDeviceKey, CryptoSignature.generateKeyPair())
        assertFailsWith<CryptoSignatureValidationFailed> { forged.validateAndReturnLastLink(rootKey, userKeyPair.publicKey) }
        // Changing the deviceId of a device that validates makes validation fail.
        assertFailsWith<RuntimeException> { commonTestUserDevice.copy(deviceId = newDevice).validate(rootKey) }
    }

    @Test
    fun aSignedResultReadsBackAndAChangedOneIsRefused() {
        val serverKeySet = testServerKeySet("ResultServer")
        val serverKey = serverKeySet.universalKeySet.signatureKeyPair
        val userId = EvriNorUserId.random()
        // Signed as the Result type, so verifyAndDeserialize can tell Success from a failure.
        val signed = CryptoSignature.sign<Result>(Success(ServerIdentifier("ResultServer"), userId), serverKey.secretKey)
        // Verifying gives back the payload carried in Success.
        assertEquals(userId, signed.verifyAndDeserialize<EvriNorUserId>(serverKey.publicKey))

        assertFailsWith<CryptoSignatureValidationFailed> { signed.withChangedByte().verifyAndDeserialize<EvriNorUserId>(serverKey.publicKey) }
        val failure = CryptoSignature.sign<Result>(
            CommonServerFailure(ServerIdentifier("ResultServer"), CommonServerException.AuthorizationException("no")), serverKey.secretKey
        )
        // A signed failure verifies, but reading it throws the exception it carries.
        assertFailsWith<CommonServerException.AuthorizationException> { failure.verifyAndDeserialize<EvriNorUserId>(serverKey.publicKey) }
    }
}
