/*
 * Builds a test Memento user whose names derive from the given id. It creates a fresh user key set
 * and device key pair, then a test device tied to the shared root key and the Memento test server
 * keys. A creation request is signed with the user's secret key. The user is returned with the
 * device and both signature key pairs so tests can sign as either.
 */
package com.evrinor.memento.common.util

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.UniversalKeySet
import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.test.getTestDevice
import com.evrinor.common.test.testRootUniversalKeySet
import com.evrinor.common.test.testUserId
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson
import com.evrinor.memento.common.model.MementoUser
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequest
import com.evrinor.utils.collections.Quadruple

import kotlinx.datetime.Clock

object MementoServerTestHelper {

    fun testMementoUser(id: UInt): Quadruple<MementoUser, Device, SignatureKeyPair, SignatureKeyPair> {
        val rootPublicKeySet = testRootUniversalKeySet
        val testServerKeySet = mementoTestServerKeySet

        // A new key set is generated on every call, so two calls with the same id get different
        // keys.
        val userUniversalKeySet = UniversalKeySet.generateUniversalKeySet("MementoTestUser-$id")

        val testUserId = testUserId(id)

        val testDeviceKeypair = CryptoSignature.generateKeyPair()

        val testDeviceId = DeviceId(testUserId, "Memento test device for user $id")

        val testDevice = getTestDevice(
            userId = testUserId,
            deviceId = testDeviceId,
            deviceName = "mementoTestDeviceForUser$id",
            deviceKeyPair = testDeviceKeypair,
            userKeyPair = userUniversalKeySet.signatureKeyPair,
            serverKeySet = testServerKeySet,
            rootPublicKey = rootPublicKeySet.signatureKeyPair.publicKey
        )

        @Suppress("RemoveRedundantQualifierName")
        val registrationRequest = MementoUserCreationRequest(
            testDevice,
            Clock.System.now()
        )


        val secretKey = userUniversalKeySet.signatureKeyPair.secretKey

        // The signature covers this exact cryptoJson text of the request, so changing the
        // serializer or the Json settings changes what is signed.
        val dataToBeSignedAsString = cryptoJson.encodeToString(MementoUserCreationRequest.serializer(), registrationRequest)


        // Generic type arguments are erased at runtime, so this cast relabels the signed data
        // without checking its payload type.
        @Suppress("UNCHECKED_CAST")
        val signedRegistrationRequest = CryptoSignature.signString(dataToBeSignedAsString, secretKey) as SignedData<MementoUserCreationRequest>

        return Quadruple(
            MementoUser(
                identityUserId = testUserId,
                devicePublicKey = testDeviceKeypair.publicKey,
                registrationRequest = signedRegistrationRequest
            ), testDevice, testDeviceKeypair, userUniversalKeySet.signatureKeyPair
        )
    }

}
