/*
 * Builds a new identity ticket for a device. The device's chain is wrapped with a validity window
 * and serialized with cryptoJson_2. That JSON is signed with the test server's secret signature
 * key and paired with the server's own identity chain. The device comes back as a copy holding the
 * new ticket.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.EvriNorIdentityTicket
import com.evrinor.common.model.crypto.TicketValidityAndChain
import com.evrinor.common.test.testServerKeySet
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import kotlinx.datetime.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Test-only ticket issuer that signs a one-day ticket with the test server key set.
 */
class FakeServerRefreshEvriNorTicketUseCase : RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseServer {

    override fun issueNewEvriNorTicket(requestorDevice: Device): Device {
        val requestorDeviceChain = requestorDevice.deviceIdentityChain
        val serverKeyStore = testServerKeySet("FakeServer")
        val ticketStartsAt = Clock.System.now()
        // The window starts now and ends one day later; a ticket issued at 10:00 is valid until
        // 10:00 the next day.
        val ticketEndsAt = ticketStartsAt.plus(1.toDuration(DurationUnit.DAYS))
        val attestedDeviceChainWithValidityPeriod = TicketValidityAndChain(
            requestorDeviceChain.chain,
            ticketStartsAt,
            ticketEndsAt
        )
        val serverIdentityChain = serverKeyStore.identityChain
        // The cast is unchecked at runtime; it only labels the signed payload as
        // TicketValidityAndChain so the ticket constructor accepts it.
        @Suppress("UNCHECKED_CAST")
        val signedDeviceChain = CryptoSignature.signString(
            cryptoJson_2.encodeToString(
                TicketValidityAndChain.serializer(),
                attestedDeviceChainWithValidityPeriod
            ),
            serverKeyStore.universalKeySet.signatureKeyPair.secretKey
        ) as SignedData<TicketValidityAndChain>
        val newTicket = EvriNorIdentityTicket(
            serverIdentityChain,
            signedDeviceChain
        )
        // Only the ticket field changes; every other field comes from requestorDevice.
        return requestorDevice.copy(
            evriNorIdentityTicket = newTicket
        )
    }

}
