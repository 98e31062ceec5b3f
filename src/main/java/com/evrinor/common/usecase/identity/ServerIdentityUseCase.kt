package com.evrinor.common.usecase.identity

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.deployment.getRootSignaturePublicKey
import com.evrinor.common.model.crypto.ServerIdentityChainWithChallengeResponse
import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.common.model.crypto.validateAndGetLastPublicKey
import com.evrinor.common.routing.CommonApiEndpoints
import com.evrinor.common.routing.RouteHolder
import com.evrinor.crypto.ppe.random.GenericNonce
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.kotlin.crypto.util.LibsodiumRandom
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * A server proves who it is: asked with a fresh nonce, it answers with its identity chain and the
 * nonce signed by the chain's last key.
 */
object ServerIdentityUseCase : UseCase {
    object ServerIdentityEndpoints : RouteHolder(CommonApiEndpoints.baseV1, "serverIdentity") {
        // The body is a GenericNonce, the reply a ServerIdentityChainWithChallengeResponse.
        val challenge = route(HttpMethod.Post, "challenge")
    }

    interface ClientGetServerIdentityChainUseCase : ClientUseCase {
        suspend fun challengeAndVerify(serverAddress: String): ServerIdentityChainWithPermissions
    }
}

class ClientGetServerIdentityChainUseCaseImpl(
    override val httpClient: HttpClient
) : ServerIdentityUseCase.ClientGetServerIdentityChainUseCase, HasHttpClient {
    /**
     * Throws unless the chain leads to the root key of the selected environment and its last key
     * signed the nonce sent.
     */
    override suspend fun challengeAndVerify(serverAddress: String): ServerIdentityChainWithPermissions {
        val nonce = GenericNonce(LibsodiumRandom.buf(32))
        val response: ServerIdentityChainWithChallengeResponse =
            httpClient.post(ServerIdentityUseCase.ServerIdentityEndpoints.challenge.withHost(serverAddress)) {
                contentType(ContentType.Application.Json)
                setBody(nonce)
            }.body()
        val serverKey = response.serverIdentityChain.validateAndGetLastPublicKey(getRootSignaturePublicKey())
        if (CryptoSignature.verifyAndReturnData(response.signedNonce, serverKey) != nonce) {
            throw CryptoSignatureValidationFailed()
        }
        return response.serverIdentityChain
    }
}
