/*
 * Requests a fresh device record from the server that matches the current identity environment,
 * and returns the signed Device the server sends back. The call runs inside retryBlock. Its
 * execution block posts the current device, verifies the server's signature on the response and
 * decodes a Result. Two lambdas decide which failures are retried and turn the last failure into
 * the exception that is thrown. If the signature check fails, the environment is told of the
 * failed chain and the same response is verified once more with the key it returns. A Kodein
 * binding at the end registers the class as a singleton for the client interface.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.components.SERVER_ADDRESS_ATTRIBUTE_KEY
import com.evrinor.common.components.SERVER_PUBLIC_KEY_ATTRIBUTE_KEY
import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UnhandledClientException
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.common.util.retryBlock
import com.evrinor.common.util.retryLogger
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.identity.common.endpoints.IdentityServerEndpoints
import com.evrinor.identity.common.usecase.devices.RefreshEvriNorTicketUseCase
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlinx.serialization.SerializationException
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The class holds only the three injected collaborators. Each run of the execution block reads
 * identityEnvironment again, so a change in knownServerManagement takes effect on the next
 * attempt.
 */
class ClientRefreshEvriNorTicketUseCase(
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement,
    private val clientKeyManagement: ClientKeyManagement,
) : RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseClient,
    HasHttpClient {

    /**
     * The retryBlock result is nullable and the trailing `!!` throws if it is null. Otherwise the
     * result is the Device from a Success payload. Failures surface as whatever
     * finalExceptionBlock throws, or as an exception thrown from shouldRetryOnException itself.
     */
    override suspend fun requestNewEvriNorTicket(requestorDevice: Device): Device {
        return retryBlock(
            executionBlock = {
                val environment = knownServerManagement.identityEnvironment
                // Resolve the server address and its public signing key for the environment type
                val (serverAddress, serverKey) =
                    knownServerManagement.run {
                        // The when has no else branch, so it must cover every environment type and
                        // a new enum constant will not compile without its own branch. Each branch
                        // yields a pair that is destructured into address and key.
                        when (environment.environmentType) {
                            KnownServerManagement.EnviromentType.IDENTITY -> {
                                getIdentityServer()
                            }

                            KnownServerManagement.EnviromentType.MEMENTO -> getMementoServer()
                            KnownServerManagement.EnviromentType.PAYMENTS -> getPaymentServer()
                        }
                    }
                val routeUrl =
                    IdentityServerEndpoints.UserEndpoints.DevicesEndpoints.provideNewEvriNorTicket.withHost(
                        serverAddress,
                    )
                val response =
                    httpClient.post {
                        // takeFrom copies the whole endpoint URL, including the scheme, host and
                        // path from withHost, into this request.
                        url.takeFrom(routeUrl)
                        // This sends the current device from clientKeyManagement, and `!!` throws
                        // if there is none. That exception falls to the final branch of
                        // shouldRetryOnException unless handleClientException maps it to a known type.
                        val device = clientKeyManagement.provideCurrentDevice()!!
                        setBody(device)
                        contentType(ContentType.Application.Json)
                        // These attributes tie the expected key and address to this single
                        // request, so code inside httpClient can read them. Nothing in this file
                        // reads them back.
                        attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverKey)
                        attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                    }
                val firstTryResult: SignedData<Result> = response.body()
                try {
                    val jsonString =
                        CryptoSignature.verifyAndReturnDataAsString(firstTryResult, serverKey)
                    val result = cryptoJson_2.decodeFromString<Result>(jsonString)
                    when (result) {
                        is Success -> {
                            val data = result.data
                            // A Success that carries anything other than a Device becomes a
                            // RuntimeException. Unless handleClientException maps it, that
                            // exception reaches the last else of the predicate and is rethrown as
                            // UnhandledClientException.
                            if (data is Device) {
                                data
                            } else {
                                throw RuntimeException("Unexpected type $result")
                            }
                        }

                        is CommonServerFailure -> {
                            // The failure is printed to stdout, not to retryLogger, before it is
                            // thrown.
                            println(result.exception)
                            // The server-side exception is rethrown so that shouldRetryOnException
                            // classifies it like any other failure.
                            throw result.exception
                        }

                        is UseCaseFailure -> {
                            println("Use case exception !!! ------------------------------------------------------------------- !!!")
                            println(result.exception)
                            throw result.exception
                        }
                    }
                } catch (exception: CryptoSignatureValidationFailed) {
                    // Report the failed chain, then verify again with the key it returns
                    val newServerKey = environment.reportChainFailure(serverAddress, serverKey)
                    // A failure of this second check is not caught here and leaves the block for
                    // shouldRetryOnException to judge.
                    val jsonString =
                        CryptoSignature.verifyAndReturnDataAsString(firstTryResult, newServerKey)
                    // The payload is decoded and dispatched exactly as on the first attempt. Only
                    // the key used for verification differs.
                    val result = cryptoJson_2.decodeFromString<Result>(jsonString)
                    when (result) {
                        is Success -> {
                            val data = result.data
                            if (data is Device) {
                                data
                            } else {
                                throw RuntimeException("Unexpected type $result")
                            }
                        }

                        is CommonServerFailure -> {
                            println(result.exception)
                            throw result.exception
                        }

                        is UseCaseFailure -> {
                            println("Use case exception !!! ------------------------------------------------------------------- !!!")
                            println(result.exception)
                            throw result.exception
                        }
                    }
                }
            },
            shouldRetryOnException = { exception ->
                val clientException =
                    PlatformKtorExceptionHandler.handleClientException(exception)
                when (clientException) {
                    is RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseExceptions -> {
                        // Failures specific to this use case are final and are never retried.
                        false
                    }

                    is CommonServerException -> {
                        // Among server exceptions, only ServerNotReadyYet and ServerThrottling
                        // count as transient. For example, GeneralServerException returns false
                        // and goes straight to finalExceptionBlock.
                        when (clientException) {
                            is CommonServerException.ServerNotReadyYet,
                            is CommonServerException.ServerThrottling,
                            -> true
                            else -> false
                        }
                    }

                    is CommonClientException.NetworkException -> {
                        // Network failures are the only branch logged through retryLogger before a
                        // retry.
                        retryLogger.debug("Network exception $exception")
                        true
                    }

                    is ClientRequestException -> {
                        // Client errors (4xx) are not retried
                        false
                    }

                    else -> {
                        // These checks run on the value normalized by handleClientException, so
                        // they match only exceptions that the handler passed through unchanged.
                        when (clientException) {
                            is VersionedSerializationException.UnsupportedVersionException -> {
                                // Version and serialization errors do not return a decision. The
                                // predicate throws EvriNorSerializationException itself, which
                                // ends the operation from inside the retry logic.
                                throw EvriNorSerializationException()
                            }

                            is SerializationException -> {
                                throw EvriNorSerializationException()
                            }

                            is ServerResponseException -> {
                                // Server 5xx responses are not retried. finalExceptionBlock later
                                // wraps them as GeneralServerException.
                                false
                            }

                            else -> {
                                // The message names the use-case exception type, with "[No
                                // reflection]" as the fallback text when no simple class name is
                                // available. The normalized exception is kept as the cause.
                                throw UnhandledClientException(
                                    "${simpleClassNameOrDefault(RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseExceptions::class, "[No reflection]")}  exception helper unhandled exception: $exception",
                                    clientException,
                                )
                            }
                        }
                    }
                }
            },
            finalExceptionBlock = { exception ->
                val clientException =
                    PlatformKtorExceptionHandler.handleClientException(exception)
                throw when (clientException) {
                    is RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseExceptions -> clientException.toUseCaseUnionException()
                    is CommonServerException -> clientException.toUseCaseUnionException()
                    is CommonClientException.NetworkException -> clientException.toUseCaseUnionException()

                    is ServerResponseException -> {
                        // The message comes from the raw exception, not the normalized one, and is
                        // wrapped into the use-case union type like the branches above.
                        CommonServerException.GeneralServerException("Server returned 500: ${exception.message}").toUseCaseUnionException()
                    }

                    else -> {
                        // Anything unmatched is rethrown as the original exception rather than its
                        // normalized form.
                        exception
                    }
                }
            },
        )!!
    }
}

/**
 * The singleton scope means every consumer of the interface shares one instance, and therefore one
 * HttpClient. The three dependencies are resolved from the container in constructor order.
 */
fun DI.MainBuilder.clientRefreshEvriNorTicketUseCase() {
    bind<RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseClient> { singleton { ClientRefreshEvriNorTicketUseCase(
        instance<HttpClient>(),
        instance<KnownServerManagement>(),
        instance<ClientKeyManagement>()
    ) } }
}
