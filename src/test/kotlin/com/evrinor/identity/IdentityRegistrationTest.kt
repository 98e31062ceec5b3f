/*
 * Drives one IdentityTestClient per test through the identity state machine against standInServer.
 * Each test checks both the published IdentityState and what ClientKeyManagement holds afterwards.
 * Each test sends actions and then suspends in await until the state meets a predicate, so
 * assertions run only after the awaited state has been published. The cases are a full e-mail
 * registration, a claim with a wrong code, reading the user's e-mail, and account deletion
 * followed by a new code request.
 */
package com.evrinor.identity

import com.evrinor.common.model.crypto.EvriNorIdentityTicket
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.identity.client.common.statemachine.ClaimConnectorCode
import com.evrinor.identity.client.common.statemachine.IdentityOperationType
import com.evrinor.identity.client.common.statemachine.RegisterOrSyncFailure
import com.evrinor.identity.client.common.statemachine.RequestConnectorCode
import com.evrinor.identity.client.common.statemachine.UserRequestedDeleteUserAccount
import com.evrinor.identity.client.common.statemachine.UserRequestedGetUserEmailRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class IdentityRegistrationTest {
    @Test
    fun registeringByEmailLeavesARegisteredDeviceWithItsKeysStored() = runBlocking {
        // The storage name becomes the client's customStorageName, and each test here uses a
        // different one.
        val client = IdentityTestClient.start("register")
        val device = client.register("ada@example.com")

        assertTrue(client.keys.isDeviceRegistered())
        // The returned device must equal the stored current device, and its keys must match the
        // stored device and user key pairs; the !! fails the test if either pair is missing.
        assertEquals(device, client.keys.provideCurrentDevice())
        assertEquals(device.publicKey, client.keys.provideDeviceKeyPair()!!.publicKey)
        assertEquals(device.userSignaturePublicKey, client.keys.provideUserKeyPair()!!.publicKey)
        assertNotNull(client.keys.provideSyncSymmetricKey())
        // A registered device must carry a ticket other than the placeholder constant.
        assertNotEquals(EvriNorIdentityTicket.PLACEHOLDER_TICKER, device.evriNorIdentityTicket)
    }

    @Test
    fun aWrongCodeGivesTheFailureStateAndNoDevice() = runBlocking {
        val client = IdentityTestClient.start("wrongcode")
        client.send(RequestConnectorCode("bob@example.com"))
        // Waiting for potentialUserId means the server has answered the code request before
        // mailedCode reads the mailbox.
        client.await { it.potentialUserId != null }
        // For a six-digit numeric code, adding one, zero-padding to six and keeping the last six
        // digits always gives a different code: 000123 gives 000124, and 999999 gives 1000000,
        // whose last six digits are 000000.
        val wrongCode = (IdentityTestClient.mailedCode("bob@example.com").toInt() + 1).toString().padStart(6, '0').takeLast(6)
        client.send(ClaimConnectorCode(wrongCode, "Laptop"))

        // The claim must appear exactly once among the completed operations (single throws on zero
        // or several), and its status must be FAILURE.
        val state = client.await { it.errorAlert != null }
        assertEquals(RegisterOrSyncFailure.WRONG_LINK_CODE, state.errorAlert)
        assertEquals(
            IdentityOperationType.CLAIMING_CODE to OperationStatus.FAILURE,
            state.operations.completedOperationsMap.values.single { it.first == IdentityOperationType.CLAIMING_CODE }.let { it.first to it.second }
        )
        // Neither the state nor the key storage may report a registered device after the failed
        // claim.
        assertFalse(state.deviceRegistered)
        assertFalse(client.keys.isDeviceRegistered())
    }

    @Test
    fun theUsersEmailIsRead() = runBlocking {
        val client = IdentityTestClient.start("email")
        client.register("carol@example.com")
        // The e-mail is read only on request, so the test waits for userEmail to be set after
        // sending it.
        client.send(UserRequestedGetUserEmailRequest)
        assertEquals("carol@example.com", client.await { it.userEmail != null }.userEmail)
    }

    @Test
    fun deletingTheAccountResetsTheDeviceAndTheServerForgetsTheUser() = runBlocking {
        val client = IdentityTestClient.start("delete")
        val device = client.register("dan@example.com")
        client.send(UserRequestedDeleteUserAccount)
        // Deletion counts as done once deviceRegistered turns false; by then the state must hold
        // no current device and the local keys must report no registration.
        val state = client.await { !it.deviceRegistered }

        assertNull(state.currentDevice)
        assertFalse(client.keys.isDeviceRegistered())
        // The address is free again: asking for a code proposes a new user.
        client.send(RequestConnectorCode("dan@example.com"))
        assertNotEquals(device.userId, client.await { it.potentialUserId != null }.potentialUserId!!.userId)
    }
}
