/*
 * Runs a local HTTP server that answers the identity challenge and the usage-info route, and
 * checks KnownServerManagement's verified calls against it. The challenge handler counts calls and
 * signs the client's nonce with identityKeySet. The usage-info handler signs a Success with
 * replySigner. Both are read at request time, so the test can switch keys between calls. A new
 * identity key set must trigger a second challenge, and a signer outside the chain must make the
 * call fail. All three address providers point at this one server.
 */
package com.evrinor.common.components

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.IdentityServerAddressProvider
import com.evrinor.common.deployment.MementoServerAddressProvider
import com.evrinor.common.deployment.PaymentsServerAddressProvider
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.common.endpoints.EvriNorServerEndpoints
import com.evrinor.common.model.crypto.ServerIdentityChainWithChallengeResponse
import com.evrinor.common.model.crypto.ServerKeySet
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.ServerIdentifier
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.common.test.testServerKeySet
import com.evrinor.common.usecase.identity.ClientGetServerIdentityChainUseCaseImpl
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.crypto.ppe.random.GenericNonce
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignatureSecretKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class KnownServerManagementTest {
    private val json = Json { serializersModule = evrinorCommonSerializersModule }
    /**
     * A var, so the test can swap the server's identity. The handlers read the current value on
     * each request.
     */
    private var identityKeySet: ServerKeySet = testServerKeySet("KnownServerTestA")
    private var replySigner: SignatureSecretKey = identityKeySet.universalKeySet.signatureKeyPair.secretKey
    /**
     * Counts identity challenges. Two calls under the same key must challenge only once.
     */
    private var challenges = 0
    /**
     * Random, so a wrong reply cannot match by chance.
     */
    private val replyData = EvriNorUserId.random()

    // A server that proves its identity and answers the usage-info route with a signed Result.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v1/serverIdentity/challenge") { exchange ->
            challenges++
            val nonce = json.decodeFromString(GenericNonce.serializer(), exchange.requestBody.readAllBytes().decodeToString())
            // The answer proves identity by returning the chain together with the nonce signed by
            // the identity signing key.
            val answer = ServerIdentityChainWithChallengeResponse(
                identityKeySet.identityChain,
                CryptoSignature.sign(nonce, identityKeySet.universalKeySet.signatureKeyPair.secretKey)
            )
            respond(exchange, json.encodeToString(ServerIdentityChainWithChallengeResponse.serializer(), answer))
        }
        createContext(EvriNorServerEndpoints.CommonMonitoringEndpoints.basicUsageInfo.complete) { exchange ->
            val signed = CryptoSignature.sign<Result>(Success(ServerIdentifier("test"), replyData), replySigner)
            respond(exchange, json.encodeToString(SignedData.serializer(Result.serializer()), signed))
        }
        start()
    }

    private fun respond(exchange: com.sun.net.httpserver.HttpExchange, body: String) {
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        // The exact body length is declared before the body is written.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private val address = "http://127.0.0.1:${server.address.port}"
    private val client = object : HasHttpClient {
        override val httpClient = HttpClient(OkHttp) { install(ContentNegotiation) { json(json) } }
    }
    private val knownServerManagement = KnownServerManagement(
        ClientGetServerIdentityChainUseCaseImpl(client.httpClient),
        object : IdentityServerAddressProvider { override val identityServerAddress = address },
        object : MementoServerAddressProvider { override val mementoServerAddress = address },
        object : PaymentsServerAddressProvider { override val paymentsServerAddress = address },
    )

    /**
     * Runs after the property initialisers above, so the environment and crypto are set after the
     * server has started but before the first call.
     */
    init {
        selectedEnvironment = DeploymentEnvironment.TEST
        CryptoInitializer.initialize(json)
    }

    /**
     * Stops the server after each test so its port is freed.
     */
    @AfterTest
    fun stop() = server.stop(0)

    /**
     * Calls the usage-info route inside the identity environment, where the signed answer is
     * checked before its data is returned.
     */
    private suspend fun callServer(): EvriNorUserId = with(knownServerManagement.identityEnvironment) {
        client.getUsingRouteEntry<EvriNorUserId>(EvriNorServerEndpoints.CommonMonitoringEndpoints.basicUsageInfo)
    }

    @Test
    fun verifiedCallsChallengeOnceReverifyAfterAKeyChangeAndRefuseForeignKeys() = runBlocking<Unit> {
        assertEquals(replyData, callServer())
        assertEquals(replyData, callServer())
        assertEquals(1, challenges)

        // With a new identity key set, the next call must challenge again and record the new
        // public key for the identity server.
        identityKeySet = testServerKeySet("KnownServerTestB")
        replySigner = identityKeySet.universalKeySet.signatureKeyPair.secretKey
        assertEquals(replyData, callServer())
        assertEquals(2, challenges)
        assertEquals(identityKeySet.universalKeySet.signatureKeyPair.publicKey, knownServerManagement.getIdentityServer().second)

        // A fresh key outside the chain signs the reply, so verification must fail.
        replySigner = CryptoSignature.generateKeyPair().secretKey
        assertFailsWith<CryptoSignatureValidationFailed> { callServer() }
    }
}
