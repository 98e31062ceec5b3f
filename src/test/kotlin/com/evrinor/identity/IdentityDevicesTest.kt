/*
 * Tests device management for one identity through the identity state machines of two
 * IdentityTestClient instances, a laptop and a phone. The lazy Linked fixture registers the laptop
 * and links the phone through an exchange-point code. It is built on first use and shared by every
 * test. JUnit's order annotation makes each test start from the state the previous one left: the
 * link, the listing, the ticket refresh, the limit, then rename and removal, and finally the reset
 * of the removed phone.
 */
package com.evrinor.identity

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.EvriNorIdentityTicket
import com.evrinor.identity.client.common.statemachine.AdderSideStartAddingDeviceUsingExchangePoint
import com.evrinor.identity.client.common.statemachine.GetUsersDevices
import com.evrinor.identity.client.common.statemachine.GetUsersDevicesLimit
import com.evrinor.identity.client.common.statemachine.NewDeviceSideStartExchangeByAddingDeviceCredentials
import com.evrinor.identity.client.common.statemachine.RemoveDevice
import com.evrinor.identity.client.common.statemachine.RenameDevice
import com.evrinor.identity.client.common.statemachine.RequestNewTicket
import com.evrinor.identity.common.usecase.devices.GetDevicesUseCase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import org.kodein.di.direct
import org.kodein.di.instance

/**
 * One user, registered on a laptop that then links a phone; the tests run in order on them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class IdentityDevicesTest {
    /**
     * This holds both clients and the Device each one had right after linking.
     */
    private class Linked(val laptop: IdentityTestClient, val phone: IdentityTestClient, val laptopDevice: Device, val phoneDevice: Device)

    companion object {
        /**
         * Kept in the companion object, so it is built once for the class on first access and
         * reused by every ordered test.
         */
        private val linked: Linked by lazy {
            runBlocking {
                val laptop = IdentityTestClient.start("laptop")
                val laptopDevice = laptop.register("erin@example.com")
                val phone = IdentityTestClient.start("phone")
                // The laptop opens an exchange point, and the test waits until its state exposes
                // the code for the phone to use.
                laptop.send(AdderSideStartAddingDeviceUsingExchangePoint)
                val code = laptop.await { it.addingDeviceState?.exchangePointCode != null }.addingDeviceState!!.exchangePointCode!!
                // "Phone" is the name that the rename test later finds in the listing.
                phone.send(NewDeviceSideStartExchangeByAddingDeviceCredentials(code, "Phone"))
                val phoneDevice = phone.await { it.deviceRegistered }.currentDevice!!
                // The laptop's adding state clears once its side of the exchange is done.
                laptop.await { it.addingDeviceState == null }
                Linked(laptop, phone, laptopDevice, phoneDevice)
            }
        }
    }

    @Test
    @Order(1)
    fun aSecondDeviceLinksThroughTheExchangePointToTheSameUser() {
        val phoneKeys = linked.phone.keys
        assertEquals(linked.laptopDevice.userId, linked.phoneDevice.userId)
        assertEquals(linked.phoneDevice, phoneKeys.provideCurrentDevice())
        assertEquals(linked.phoneDevice.publicKey, phoneKeys.provideDeviceKeyPair()!!.publicKey)
        // The phone ends up with the same user key pair and sync symmetric key as the laptop.
        assertEquals(linked.laptop.keys.provideUserKeyPair(), phoneKeys.provideUserKeyPair())
        assertEquals(linked.laptop.keys.provideSyncSymmetricKey(), phoneKeys.provideSyncSymmetricKey())
    }

    @Test
    @Order(2)
    fun theAddingDeviceListsTheLinkedOneWithTheTicketTheServerSignedForIt() = runBlocking {
        linked.laptop.send(GetUsersDevices)
        val listed = linked.laptop.await { it.userDevices?.size == 2 }.userDevices!!
        listed.forEach {
            // Every listed device must carry a real ticket rather than the placeholder, and
            // validate is run on it against the root public key.
            assertNotEquals(EvriNorIdentityTicket.PLACEHOLDER_TICKER, it.evriNorIdentityTicket)
            it.validate(linked.laptop.keys.provideRootPublicKey())
        }
        // The ticket the laptop lists for the phone is the one the phone holds.
        assertEquals(linked.phone.keys.provideCurrentDevice()!!.evriNorIdentityTicket, listed.single { it.deviceId == linked.phoneDevice.deviceId }.evriNorIdentityTicket)
    }

    @Test
    @Order(3)
    fun aRefreshedTicketIsTheOneListed() = runBlocking<Unit> {
        val first = linked.phone.keys.provideCurrentDevice()!!.evriNorIdentityTicket
        linked.phone.send(RequestNewTicket)
        withTimeout(30_000) {
            // This polls every 50 ms, for up to 30 seconds, until the phone's current device holds
            // a ticket different from the first.
            while (linked.phone.keys.provideCurrentDevice()!!.evriNorIdentityTicket == first) delay(50)
        }
        linked.laptop.send(GetUsersDevices)
        val refreshed = linked.phone.keys.provideCurrentDevice()!!.evriNorIdentityTicket
        // The laptop's next listing must show the refreshed ticket, and await waits until it does.
        linked.laptop.await { state -> state.userDevices.orEmpty().any { it.evriNorIdentityTicket == refreshed } }
    }

    @Test
    @Order(4)
    fun theDeviceLimitIsRead() = runBlocking {
        linked.laptop.send(GetUsersDevicesLimit)
        // This waits for a non-zero limit, since 0u stands for "not read yet" here.
        assertEquals(1u, linked.laptop.await { it.userDeviceLimit != 0u }.userDeviceLimit)
    }

    @Test
    @Order(5)
    fun devicesAreListedOneRenamedUnderEncryptionAndOneRemoved() = runBlocking {
        val laptop = linked.laptop
        laptop.send(GetUsersDevices)
        val listed = laptop.await { it.userDevices?.size == 2 }.userDevices!!
        assertEquals(setOf(linked.laptopDevice.deviceId, linked.phoneDevice.deviceId), listed.map { it.deviceId }.toSet())
        assertEquals("Phone", listed.single { it.deviceId == linked.phoneDevice.deviceId }.name)

        laptop.send(RenameDevice(linked.phoneDevice.deviceId, "Kitchen tablet"))
        laptop.await { state -> state.userDevices.orEmpty().any { it.deviceId == linked.phoneDevice.deviceId && it.name == "Kitchen tablet" } }
        // The server holds only the encrypted envelope of the name.
        val stored = laptop.di.direct.instance<GetDevicesUseCase.GetDevicesUseCaseClient>().requestDeviceList().devices
            .single { it.deviceId == linked.phoneDevice.deviceId }.name
        // The stored name starts with "{" and does not contain the plain text, and it is shown as
        // the failure message.
        assertTrue(stored.startsWith("{") && !stored.contains("Kitchen tablet"), stored)

        laptop.send(RemoveDevice(linked.phoneDevice.deviceId))
        val remaining = laptop.await { it.userDevices?.size == 1 }.userDevices!!
        // After removal only the laptop's own device remains.
        assertEquals(linked.laptopDevice.deviceId, remaining.single().deviceId)
    }

    @Test
    @Order(6)
    fun aRemovedDeviceIsResetOnItsNextRequest() = runBlocking {
        linked.phone.send(GetUsersDevices)
        // On its next request the phone, removed in the previous test, is reset: deviceRegistered
        // turns false, currentDevice becomes null, and its keys no longer report it as registered.
        assertNull(linked.phone.await { !it.deviceRegistered }.currentDevice)
        assertFalse(linked.phone.keys.isDeviceRegistered())
    }
}
