/*
 * Sends a Play Store client notification to the server picked by the current environment and
 * checks the signed reply. The request is posted as JSON to that server's forwarder route. The
 * reply is checked against the server's public key. The verified JSON is then decoded into a
 * Result, where only a Success that carries an EmptyResponse passes quietly. The whole exchange
 * runs inside retryBlock with a retry predicate that always answers false and a final block that
 * rethrows the exception.
 */
package com.evrinor.payments.playstore.usecase

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.components.SERVER_ADDRESS_ATTRIBUTE_KEY
import com.evrinor.common.components.SERVER_PUBLIC_KEY_ATTRIBUTE_KEY
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.util.retryBlock
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.memento.common.usecase.payment.appstore.PlayStoreClientNotification
import com.evrinor.memento.common.usecase.payment.appstore.PlayStoreForwarderUseCase
import com.evrinor.payments.endpoints.ClientUsePaymentForwarderEndpoints
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType

class PlayStoreForwarderUseCaseClientImpl (
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement
): PlayStoreForwarderUseCase.Client, HasHttpClient {
    val logger: Logger = LoggerFactory.createLogger("PlayStoreForwarderUseCaseClientImpl")
    override suspend fun clientNotification(clientNotification: PlayStoreClientNotification) {

        // Checks the signature first and decodes only the string that verifyAndReturnDataAsString
        // hands back. A Success whose data is anything other than EmptyResponse raises a
        // RuntimeException.
        fun verifyAndDeserialize(encryptedResponse: SignedData<Result>, publicKey: SignaturePublicKey): EmptyResponse {
            val verifiedJsonFromServer = CryptoSignature.verifyAndReturnDataAsString(encryptedResponse, publicKey)
            val serverResponse: Result = cryptoJson_2.decodeFromString(Result.serializer(),verifiedJsonFromServer)
            when (serverResponse) {
                is Success -> {
                    val remoteResultData = serverResponse.data
                    when (remoteResultData) {
                        is EmptyResponse -> return remoteResultData
                        else -> throw RuntimeException("Unexpected type ${serverResponse}")
                    }
                }
                is CommonServerFailure -> {
                    // Both failure branches print the server's exception and then throw it. The
                    // caller therefore sees the server-side exception, not a wrapper.
                    val exception = serverResponse.exception
                    println(exception)
                    throw serverResponse.exception
                }
                is UseCaseFailure -> {
                    println("Use case exception !!! ------------------------------------------------------------------- !!!")
                    val exception = serverResponse.exception
                    println(exception)
                    throw serverResponse.exception

                }
            }
        }

        retryBlock(
            executionBlock = {
                val currentEnvironment = knownServerManagement.mementoEnvironment
                val currentServer = when ((currentEnvironment as KnownServerManagement.ServerEnvironment).environmentType) {
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                }
                currentServer.let { (serverAddress, serverPublicKey) ->
                    val route = ClientUsePaymentForwarderEndpoints.PlayStoreEndpoints.clientNotifications.withHost(serverAddress)
                    val response = httpClient.post {
                        url(route)
                        setBody(clientNotification)
                        this.contentType(ContentType.Application.Json)
                        // The key and address travel as request attributes under these two keys,
                        // alongside the route built from the same address.
                        attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                        attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                    }.body<SignedData<Result>>()
                    val serverResponse: EmptyResponse =
                        try {
                            // The first check uses the key that came with the server entry.
                            verifyAndDeserialize(response, serverPublicKey)
                        } catch (cryptoFail: CryptoSignatureValidationFailed) {
                            // Report the chain failure and verify again with the public key it returns
                            val newPublicKey = currentEnvironment.reportChainFailure(serverAddress, serverPublicKey)
                            // This second check sits outside any try, so a second
                            // CryptoSignatureValidationFailed, or any failure Result, leaves the
                            // execution block.
                            verifyAndDeserialize(response, newPublicKey)
                        }
                }
            },
            shouldRetryOnException = { exception ->
                false
            },
            finalExceptionBlock = { exception ->
                throw exception
            }
        )
    }

}
