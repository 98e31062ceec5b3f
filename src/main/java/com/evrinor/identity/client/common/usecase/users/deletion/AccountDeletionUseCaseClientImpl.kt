/*
 * Deletes the current user's account with a signed DELETE request, run inside retryBlock.
 * deleteAccount picks the target server and its public key from KnownServerManagement and sends
 * the request. It then verifies the response signature, decodes a Result and accepts only a
 * Success that carries EmptyResponse. Every other outcome is thrown, so the shouldRetryOnException
 * and finalExceptionBlock lambdas classify and convert it. accountDeletionUseCaseClientDI binds
 * the implementation as a Kodein singleton built from three container instances.
 */
package com.evrinor.identity.client.common.usecase.users.deletion

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.components.SERVER_ADDRESS_ATTRIBUTE_KEY
import com.evrinor.common.components.SERVER_PUBLIC_KEY_ATTRIBUTE_KEY
import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UnhandledClientException
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.common.util.retryBlock
import com.evrinor.common.util.retryLogger
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.identity.common.endpoints.IdentityServerEndpoints
import com.evrinor.identity.common.usecase.users.deletion.AccountDeletionUseCase
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.prepareRequest
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Client side of AccountDeletionUseCase; httpClient is public only because HasHttpClient requires
 * it, while the two management components stay private and are read on every attempt.
 */
class AccountDeletionUseCaseClientImpl(
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement,
    private val clientKeyManagement: ClientKeyManagement
) : AccountDeletionUseCase.AccountDeletionUseCaseClient, HasHttpClient {
    /**
     * Returns nothing; success is signalled only by returning without an exception. Server and use
     * case failures reach the caller as exceptions thrown from finalExceptionBlock.
     */
    override suspend fun deleteAccount() {
        // The first lambda is one attempt. Environment, route and keys are resolved inside it, so
        // each attempt reads the current values from the management components.
        retryBlock(
            {
                // The cast throws ClassCastException if identityEnvironment is not a
                // ServerEnvironment; that exception enters the retry handling like any other.
                val identityEnvironment = knownServerManagement.identityEnvironment as KnownServerManagement.ServerEnvironment
                // The route is bound to the userId of the current device; the !! throws
                // NullPointerException when provideCurrentDevice returns null.
                val route = IdentityServerEndpoints.UserEndpoints.deleteAccount.arguments(
                    "userId" to clientKeyManagement.provideCurrentDevice()!!.userId.id
                )
                // The environment type decides which server getter supplies the address and key
                // pair; the when is an expression, so it must cover every EnviromentType value.
                val (serverAddress, serverPublicKey) =
                    when (identityEnvironment.environmentType) {
                        KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                        KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                        KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                    }
                // The address and public key are also stored as request attributes under the
                // shared keys; serverPublicKey itself is then used to verify the response below.
                val response = httpClient.prepareRequest {
                    url {
                        takeFrom(route.withHost(serverAddress))
                    }

                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                    method = HttpMethod.Delete
                }.execute()
                // The body is read as SignedData, and the inner Result is decoded only after the
                // signature check passes. It is read once, and both verification paths reuse it.
                var firstTryResult = response.body<SignedData<Result>>()
                val data: Transmittable = try {
                    // A signature mismatch throws CryptoSignatureValidationFailed, which the catch
                    // below handles; other exceptions from verification or decoding go straight to
                    // retry handling.
                    val stringData = CryptoSignature.verifyAndReturnDataAsString(firstTryResult, serverPublicKey)
                    val successOrFailure = cryptoJson_2.decodeFromString<Result>(stringData)
                    when (successOrFailure) {
                        is Success -> {
                            // Deletion expects no payload, so a Success carrying anything other
                            // than EmptyResponse is raised as a RuntimeException instead of being
                            // returned.
                            if (successOrFailure.data !is EmptyResponse) {
                                throw RuntimeException("Unexpected type $successOrFailure")
                            }
                            successOrFailure.data
                        }

                        is CommonServerFailure -> {
                            println(successOrFailure.exception)
                            // Server failures are rethrown rather than returned, so shouldRetryOnException and
                            // finalExceptionBlock decide whether to retry and how to map the error.
                            throw successOrFailure.exception
                        }

                        is UseCaseFailure -> {
                            // The use case exception is rethrown; if it is an
                            // AccountDeletionUseCaseClientException, shouldRetryOnException
                            // answers false, so no retry follows.
                            println("Use case exception !!! ------------------------------------------------------------------- !!!")
                            println(successOrFailure.exception)
                            throw successOrFailure.exception
                        }
                    }
                } catch (failed: CryptoSignatureValidationFailed) {
                    // The key did not match, so the environment is asked for the key it now holds
                    // for this address. If the second verification also fails, that exception
                    // leaves the catch and goes to shouldRetryOnException.
                    val newServerPublicKey =
                        identityEnvironment.reportChainFailure(serverAddress, serverPublicKey)// Ask environment for correct public key and verify again
                    // The second check uses the same already received response with the key
                    // returned by reportChainFailure; no new request is sent before it.
                    val stringData =
                        CryptoSignature.verifyAndReturnDataAsString(firstTryResult, newServerPublicKey)
                    val successOrFailure = cryptoJson_2.decodeFromString<Result>(stringData)
                    when (successOrFailure) {
                        is Success -> {
                            if (successOrFailure.data !is EmptyResponse) {
                                throw RuntimeException("Unexpected type $successOrFailure")
                            }
                            successOrFailure.data
                        }

                        is CommonServerFailure -> {
                            println(successOrFailure.exception)
                            throw successOrFailure.exception
                        }

                        is UseCaseFailure -> {
                            println("Use case exception !!! ------------------------------------------------------------------- !!!")
                            println(successOrFailure.exception)
                            throw successOrFailure.exception
                        }
                    }
                }
                // Both branches either throw or yield an EmptyResponse, so this cast cannot fail;
                // it is the value the attempt lambda returns.
                data as EmptyResponse
            },
            shouldRetryOnException = { exception ->
                val handledException = PlatformKtorExceptionHandler.handleClientException(exception)
                when (handledException) {
                    is AccountDeletionUseCase.AccountDeletionUseCaseClientException -> false //Inner exception thrown in the use case, so don't retry
                    is CommonServerException -> {
                        // Only ServerNotReadyYet and ServerThrottling lead to a retry. For
                        // example, a throttled response returns true, while any other
                        // CommonServerException returns false and ends the retries.
                        when (handledException) {
                            is CommonServerException.ServerNotReadyYet -> true
                            is CommonServerException.ServerThrottling -> true
                            else -> false
                        }
                    }

                    is CommonClientException.NetworkException -> {
                        // Network failures are logged at debug level and always retried. A
                        // ClientRequestException, which Ktor raises for 4xx responses, returns
                        // false just below.
                        retryLogger.debug("Network exception $exception")
                        true
                    }

                    is ClientRequestException -> false
                    else -> {
                        // Exceptions not matched above are not all answered with true or false.
                        // Ktor's ServerResponseException for 5xx responses returns false,
                        // serialization failures throw EvriNorSerializationException, and anything
                        // else throws UnhandledClientException with the handled exception as
                        // cause.
                        when (handledException) {
                            is VersionedSerializationException.UnsupportedVersionException -> {
                                // Unsupported versions and malformed payloads are not retried.
                                // Both surface as EvriNorSerializationException.
                                throw EvriNorSerializationException()
                            }

                            is SerializationException -> throw EvriNorSerializationException()
                            is ServerResponseException -> false
                            else -> throw UnhandledClientException(
                                simpleClassNameOrDefault(
                                    AccountDeletionUseCase.AccountDeletionUseCaseClientException::class,
                                    "[No reflection]"
                                ) +
                                        "  exception helper unhandled exception: $exception", handledException
                            )
                        }
                    }
                }
            },
            finalExceptionBlock = { exception ->
                when (val handledException = PlatformKtorExceptionHandler.handleClientException(exception)) {
                    is AccountDeletionUseCase.AccountDeletionUseCaseClientException -> throw handledException.toUseCaseUnionException()
                    is CommonServerException -> throw handledException.toUseCaseUnionException()
                    is CommonClientException.NetworkException -> throw handledException.toUseCaseUnionException()
                    is ServerResponseException -> throw CommonServerException.GeneralServerException("Server returned 500: ${exception.message}").toUseCaseUnionException()
                    else -> throw exception
                }
            }
        )
    }
}

/**
 * Registers the client in a Kodein container; all three constructor arguments must already be
 * bound there.
 */
fun DI.MainBuilder.accountDeletionUseCaseClientDI() {
    // Bound under the interface type, so callers depend on AccountDeletionUseCaseClient and not on
    // this implementation.
    bind<AccountDeletionUseCase.AccountDeletionUseCaseClient> {
        singleton {
            // Singleton scope means one instance and one captured HttpClient for the container;
            // each instance() call resolves its type from the parameter it fills.
            AccountDeletionUseCaseClientImpl(
                httpClient = instance(),
                knownServerManagement = instance(),
                clientKeyManagement = instance()
            )
        }
    }
}
