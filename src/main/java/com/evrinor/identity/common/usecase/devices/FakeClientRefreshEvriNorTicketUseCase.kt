/*
 * Fake ticket-refresh client that builds a new identity ticket locally. It takes the requesting
 * device's identity chain and pairs it with a validity window from now to one day later. It
 * encodes that pair as JSON with cryptoJson_2 and signs the string with the secret key of a test
 * server key set. It returns a copy of the device that holds the new ticket.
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

class FakeClientRefreshEvriNorTicketUseCase :
    RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseClient {

    override suspend fun requestNewEvriNorTicket(requestorDevice: Device): Device {
        val chainToticket = requestorDevice.deviceIdentityChain
        val serverKeySet = testServerKeySet("FakeServer")
        val now = Clock.System.now()
        val ticketValidityIponSpinTicketUseCaseAndChain =
            TicketValidityAndChain(chainToticket.chain, now, now + 1.toDuration(DurationUnit.DAYS))

        val identityChain = serverKeySet.identityChain
        // The unchecked cast gives the signature the TicketValidityAndChain type argument; what
        // was signed is the JSON string built just above.
        @Suppress("UNCHECKED_CAST")
        val signatureData = cryptoJson_2.encodeToString(
            TicketValidityAndChain.serializer(),
            ticketValidityIponSpinTicketUseCaseAndChain
        ).let {
            CryptoSignature.signString(it, serverKeySet.universalKeySet.signatureKeyPair.secretKey)
        } as SignedData<TicketValidityAndChain>
        val newTicket = EvriNorIdentityTicket(
            identityChain,
            signatureData
        )

        return requestorDevice.copy(evriNorIdentityTicket = newTicket)
    }

}
