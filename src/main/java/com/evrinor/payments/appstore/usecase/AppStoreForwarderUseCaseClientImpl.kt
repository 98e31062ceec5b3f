/*
 * Forwards a signed App Store notification payload to a server chosen by the current environment
 * and checks the signed reply. clientNotification reads the environment type from
 * KnownServerManagement, takes that server's address and public key, and posts the payload to the
 * clientNotifications endpoint on that host. The reply is read as SignedData<Result>, verified
 * against the key, decoded, and accepted only as a Success carrying EmptyResponse. If the
 * signature check fails, the environment is told about the failed chain and the same reply is
 * verified again with the key it returns. The whole sequence runs as the execution block of
 * retryBlock.
 */
package com.evrinor.payments.appstore.usecase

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
import com.evrinor.memento.common.usecase.payment.appstore.AppStoreForwarderUseCase
import com.evrinor.payments.endpoints.ClientUsePaymentForwarderEndpoints
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

// Registers the App Store forwarder client as a singleton.
fun DI.MainBuilder.appStoreForwarderUseCaseClientDI() {
    // Both constructor arguments come from the container, and the singleton scope gives every
    // caller the same instance.
    bind<AppStoreForwarderUseCase.Client> {
        singleton {
            AppStoreForwarderUseCaseClientImpl(
                httpClient = instance(),
                knownServerManagement = instance()
            )
        }
    }
}

/**
 * knownServerManagement supplies the environment and the address and key pair for each kind of
 * server.
 */
class AppStoreForwarderUseCaseClientImpl(override val httpClient: HttpClient, private val knownServerManagement: KnownServerManagement): AppStoreForwarderUseCase.Client, HasHttpClient {


    val logger: Logger = LoggerFactory.createLogger("AppStoreForwarderUseCaseClientImpl")
    override suspend fun clientNotification(signedPayload: String) {
        // The shouldRetryOnException lambda below answers false for every exception, and
        // finalExceptionBlock rethrows whatever it is given.
        retryBlock(
            executionBlock = {

                val environment = knownServerManagement.mementoEnvironment
                val serverPublicKey: SignaturePublicKey
                val remoteServerAddress: String
                when ((environment as KnownServerManagement.ServerEnvironment).environmentType) {
                    // Each branch takes a pair whose first is the server address and second its
                    // signature key; both vals must be assigned on every path for the code after
                    // the when to compile, so the when has to be exhaustive.
                    KnownServerManagement.EnviromentType.IDENTITY -> {
                        val serverEntry = knownServerManagement.getIdentityServer()
                        remoteServerAddress = serverEntry.first
                        serverPublicKey = serverEntry.second
                    }

                    KnownServerManagement.EnviromentType.MEMENTO -> {
                        val serverEntry = knownServerManagement.getMementoServer()
                        remoteServerAddress = serverEntry.first
                        serverPublicKey = serverEntry.second
                    }

                    KnownServerManagement.EnviromentType.PAYMENTS -> {
                        val serverEntry = knownServerManagement.getPaymentServer()
                        remoteServerAddress = serverEntry.first
                        serverPublicKey = serverEntry.second
                    }
                }
                val url = ClientUsePaymentForwarderEndpoints.AppStoreEndpoints.clientNotifications.withHost(remoteServerAddress)

                val response = httpClient.request(url) {
                    // The payload string is sent as the body under a JSON content type; the key
                    // and address are stored as request attributes under those keys, where code
                    // handling this request can read them.
                    contentType(ContentType.Application.Json)
                    setBody(signedPayload)
                    this.attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    this.attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, remoteServerAddress)
                    method = HttpMethod.Post
                }.body<SignedData<Result>>()
                var result: EmptyResponse? = null
                try {
                    // Verification comes first, so the Result is decoded only from data that
                    // passed the signature check against the key chosen above.
                    val stringData = CryptoSignature.verifyAndReturnDataAsString(response, serverPublicKey)
                    when(val innerResult = cryptoJson_2.decodeFromString(Result.serializer(), stringData)) {
                        is Success -> {
                            // Only a Success carrying EmptyResponse sets result; a Success with
                            // any other data ends in a RuntimeException.
                            if (innerResult.data is EmptyResponse) {
                                result = innerResult.data as EmptyResponse
                            } else {
                                throw RuntimeException("Unexpected type $innerResult")
                            }
                        }

                        is CommonServerFailure -> {
                            // Server-side failures are printed and their own exception is rethrown
                            // out of the execution block.
                            println(innerResult.exception)
                            throw innerResult.exception
                        }
                        is UseCaseFailure -> {
                            println("Use case exception !!! ------------------------------------------------------------------- !!!")
                            println(innerResult.exception)
                            throw innerResult.exception
                        }
                    }

                } catch (cryptoFailure: CryptoSignatureValidationFailed) {
                    // Report the failed signature chain and retry verification with the refreshed key
                    val newPublicKey = environment.reportChainFailure(remoteServerAddress, serverPublicKey)
                    // Only a failed signature check leads here: the environment receives the
                    // failing address and key, and the unchanged response is verified once more
                    // with the returned key; a second failure is not caught here.
                    val stringData = CryptoSignature.verifyAndReturnDataAsString(response, newPublicKey)
                    val innerResult = cryptoJson_2.decodeFromString(Result.serializer(), stringData)
                    when(innerResult) {
                        is Success -> {
                            // The same outcome rules apply as on the first attempt, so when the
                            // block ends normally result has been set and the !! below cannot
                            // throw.
                            if (innerResult.data is EmptyResponse) {
                                result = innerResult.data as EmptyResponse
                            } else {
                                throw RuntimeException("Unexpected type $innerResult")
                            }
                        }

                        is CommonServerFailure -> {
                            println(innerResult.exception)
                            throw innerResult.exception
                        }
                        is UseCaseFailure -> {
                            println("Use case exception !!! ------------------------------------------------------------------- !!!")
                            println(innerResult.exception)
                            // Either failure kind leaves result null, but because it throws, the
                            // final result!! is never reached on that path.
                            throw innerResult.exception
                        }
                    }
                }


                result!!
            },
            shouldRetryOnException = { false },
            finalExceptionBlock = { throw it }
        )
    }
}
