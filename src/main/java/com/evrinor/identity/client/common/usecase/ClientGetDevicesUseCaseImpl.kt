/*
 * Fetches the current user's device list and device limit from the server chosen by the identity
 * environment, and accepts a reply only after its signature checks out. Both methods take the same
 * path. They pick a server address and public key by environment type, build the route with the
 * user id, and send a GET that carries both values as request attributes. They then read a
 * SignedData<Result>, verify it, decode the Result, and either return the expected data or throw.
 * If the signature does not verify, the environment's reportChainFailure supplies a replacement
 * key for one more check. Thrown exceptions are converted by PlatformKtorExceptionHandler before
 * the retry decision and before the final mapping.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.client.reporting.CommonAcraReporter
import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.components.SERVER_ADDRESS_ATTRIBUTE_KEY
import com.evrinor.common.components.SERVER_PUBLIC_KEY_ATTRIBUTE_KEY
import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UnhandledClientException
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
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
import com.evrinor.identity.common.usecase.devices.GetDevicesUseCase
import com.evrinor.identity.common.usecase.devices.UserDeviceLimit
import com.evrinor.identity.common.usecase.devices.UserDeviceList
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import kotlinx.serialization.SerializationException

/**
 * Holds no mutable state of its own. httpClient sends the requests and is also exposed through
 * HasHttpClient, knownServerManagement supplies the environment and server entries, and
 * clientKeyManagement supplies the current device whose user id goes into the route.
 */
public class ClientGetDevicesUseCaseImpl(
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement,
    private val clientKeyManagement: ClientKeyManagement
) : GetDevicesUseCase.GetDevicesUseCaseClient, HasHttpClient {
    /**
     * Runs the request block under retryBlock. shouldRetryOnException decides per exception whether another
     * attempt is made, and finalExceptionBlock maps the exception that finally escapes into what the
     * caller sees.
     */
    override suspend fun requestDeviceList(): UserDeviceList = retryBlock<UserDeviceList>(
        {
            // Read inside the retried block, so each attempt uses the environment current at that
            // moment, and reportChainFailure below is called on this same object.
            val environment = knownServerManagement.identityEnvironment

            // The !! throws NullPointerException when there is no current device;
            // requestDevicesLimit checks for that case before it starts retrying.
            val deviceListRoute =
                IdentityServerEndpoints.UserEndpoints.DevicesEndpoints.listDevices.arguments(
                    "userId" to clientKeyManagement.provideCurrentDevice()!!.userId.id
                )
            // The when covers all three environment types, so no default branch is needed. Each
            // getter returns a pair that is split into address and key, and that one key is used
            // both for the request attributes and for verification.
            val (serverAddress: String, serverPublicKey: SignaturePublicKey) = when (environment.environmentType) {
                KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
            }
            // withHost puts the chosen address on the route. Request attributes are per-request
            // storage, which lets code installed on the HttpClient read the expected key and
            // address for this call.
            val response = httpClient.get(deviceListRoute.withHost(serverAddress)) {
                attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
            }

            // Decoded outside the try so that signedData is still in scope when the catch verifies
            // it a second time. A body that fails to decode here is not handled by that catch.
            val signedData = response.body<SignedData<Result>>()
            try {
                // Returns the signed content as a string only if it verifies against
                // serverPublicKey; a mismatch throws the CryptoSignatureValidationFailed handled
                // below.
                val payload =
                    CryptoSignature.verifyAndReturnDataAsString(signedData, serverPublicKey)
                val serializedPayload =
                    cryptoJson_2.decodeFromString(Result.serializer(), payload)
                // Server-side failures are rethrown as their own exceptions so shouldRetryOnException can
                // classify them. A Success whose data is not a UserDeviceList throws
                // RuntimeException.
                when (serializedPayload) {
                    is Success -> {
                        // return@retryBlock leaves only the lambda and hands this attempt's value
                        // to retryBlock as its result.
                        return@retryBlock when (serializedPayload.data) {
                            is UserDeviceList -> {
                                serializedPayload.data as UserDeviceList
                            }
                            else -> throw RuntimeException("Unexpected type $serializedPayload")
                        }
                    }
                    is CommonServerFailure -> {
                        println(serializedPayload.exception)
                        // For example, a ServerThrottling thrown here is retried by
                        // shouldRetryOnException, while a GeneralServerException is not and
                        // reaches finalExceptionBlock.
                        throw serializedPayload.exception
                    }
                    is UseCaseFailure -> {
                        println("Use case exception !!! ------------------------------------------------------------------- !!!")
                        println(serializedPayload.exception)
                        // A GetDevicesUseCaseExceptions thrown here is never retried and is mapped
                        // through toUseCaseUnionException in finalExceptionBlock.
                        throw serializedPayload.exception
                    }
                }

            } catch (e: CryptoSignatureValidationFailed) {
                //Signature did not verify: report the chain failure and verify again with the key it returns
                val updatedKey =
                    environment.reportChainFailure(serverAddress, serverPublicKey)
                // This is one retry with the key returned by reportChainFailure. If it also fails,
                // CryptoSignatureValidationFailed escapes the catch and goes to shouldRetryOnException like
                // any other exception.
                val payload = CryptoSignature.verifyAndReturnDataAsString(signedData, updatedKey)
                // Same decoding and branching as the first attempt; only the key differs.
                // reportChainFailure received the old key, and updatedKey is what it returned.
                val serializedPayload =
                    cryptoJson_2.decodeFromString(Result.serializer(), payload)
                when (serializedPayload) {
                    is Success -> {
                        return@retryBlock when (serializedPayload.data) {
                            is UserDeviceList -> {
                                serializedPayload.data as UserDeviceList
                            }
                            else -> throw RuntimeException("Unexpected type $serializedPayload")
                        }
                    }
                    is CommonServerFailure -> {
                        println(serializedPayload.exception)
                        throw serializedPayload.exception
                    }
                    is UseCaseFailure -> {
                        println("Use case exception !!! ------------------------------------------------------------------- !!!")
                        println(serializedPayload.exception)
                        throw serializedPayload.exception
                    }
                }
            }
        },
        shouldRetryOnException = { e ->
            val clientException = PlatformKtorExceptionHandler.handleClientException(e)

            when {
                // Branches are tested from top to bottom on the converted exception, and the first
                // match wins, so use case exceptions are settled before the broader server and
                // client checks.
                clientException is GetDevicesUseCase.GetDevicesUseCaseExceptions -> {
                    //Use case exceptions are not retried
                    false
                }
                // Only the not-ready and throttling cases get another attempt; every other
                // CommonServerException returns false and goes to the final mapping.
                clientException is CommonServerException -> {
                    when (clientException) {
                        is CommonServerException.ServerNotReadyYet -> true
                        is CommonServerException.ServerThrottling -> true
                        else -> false
                    }
                }
                clientException is CommonClientException.NetworkException -> {
                    //Network exceptions are retried
                    retryLogger.debug("Network exception ${e}")
                    // Logs the raw exception rather than the converted one.
                    true
                }
                // Ktor raises ClientRequestException for 4xx responses, so a client error status
                // ends retrying at once.
                clientException is ClientRequestException -> {
                    false
                }
                // Serialization problems are not retried. The predicate throws
                // EvriNorSerializationException instead of returning false, so the original
                // exception is replaced.
                clientException is VersionedSerializationException.UnsupportedVersionException -> {
                    throw EvriNorSerializationException()
                }
                // Same handling as the unsupported-version case: any kotlinx serialization failure
                // becomes an EvriNorSerializationException.
                clientException is SerializationException -> {
                    throw EvriNorSerializationException()
                }
                // Ktor raises ServerResponseException for 5xx responses. It is not retried here,
                // and finalExceptionBlock wraps it as a general server exception.
                clientException is ServerResponseException -> {
                    //Server errors are not retried
                    false
                }

                else -> {
                    //Anything else is an unhandled client side exception
                    throw UnhandledClientException(
                        "${
                            GetDevicesUseCase.GetDevicesUseCaseExceptions::class.simpleClassNameOrDefault(
                                "[No reflection]"
                            )
                        }  exception helper unhandled exception: $e",
                        clientException
                    )
                }
            }
        },
        finalExceptionBlock = { e ->
            val clientConvertedException = PlatformKtorExceptionHandler.handleClientException(e)
            throw when (clientConvertedException) {
                is GetDevicesUseCase.GetDevicesUseCaseExceptions -> clientConvertedException.toUseCaseUnionException()
                is CommonServerException -> clientConvertedException.toUseCaseUnionException()
                is CommonClientException.NetworkException -> clientConvertedException.toUseCaseUnionException()
                is ServerResponseException -> {
                    // The caller gets a use-case union exception carrying e's message instead of
                    // the Ktor type.
                    CommonServerException.GeneralServerException("Server returned 500: ${e.message}")
                        .toUseCaseUnionException()
                }
                else -> {
                    // Exceptions outside the listed types are rethrown as the original e, not as
                    // the converted one.
                    e
                }
            }
        }
    )!!

    /**
     * Follows the same request, verification and retry flow as requestDeviceList with the
     * deviceLimit route. The user id is resolved once before retrying, so a missing device yields
     * a fallback value instead of an exception.
     */
    override suspend fun requestDevicesLimit(): UserDeviceLimit {
        // The safe calls give null when the current device, its userId or the id is missing, and
        // that null selects the fallback branch.
        val userId = clientKeyManagement.provideCurrentDevice()?.userId?.id
        if (userId != null) {
            // The !! after this retryBlock call throws NullPointerException if retryBlock yields
            // null.
            return retryBlock<UserDeviceLimit>(
                {
                    // Re-read on every attempt, as in requestDeviceList, so a changed environment
                    // takes effect on the next try.
                    val environment = knownServerManagement.identityEnvironment

                    // userId was captured before retrying, so every attempt asks for the same user
                    // even if the current device changes in the meantime.
                    val deviceLimitRoute =
                        IdentityServerEndpoints.UserEndpoints.DevicesEndpoints.deviceLimit.arguments(
                            "userId" to userId
                        )

                    // The server is chosen per attempt with the same three-way mapping as in
                    // requestDeviceList.
                    val (serverAddress: String, serverPublicKey: SignaturePublicKey) = when (environment.environmentType) {
                        KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                        KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                        KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                    }
                    // The key and address are attached so that code on the HttpClient checks
                    // against the same server that verification below uses.
                    val response = httpClient.get(deviceLimitRoute.withHost(serverAddress)) {
                        this.attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                        this.attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                    }

                    // Kept outside the try so the catch can verify the same signed body again with
                    // the replacement key.
                    val signedData = response.body<SignedData<Result>>()
                    try {
                        val payload =
                            CryptoSignature.verifyAndReturnDataAsString(signedData, serverPublicKey)
                        val serializedPayload =
                            cryptoJson_2.decodeFromString(Result.serializer(), payload)
                        // Failure payloads are rethrown for shouldRetryOnException. A Success with any data
                        // type other than UserDeviceLimit throws RuntimeException.
                        when (serializedPayload) {
                            is Success -> {
                                // The returned UserDeviceLimit becomes this attempt's result; any
                                // other data type falls through to the RuntimeException.
                                return@retryBlock when (serializedPayload.data) {
                                    is UserDeviceLimit -> {
                                        serializedPayload.data as UserDeviceLimit
                                    }
                                    else -> throw RuntimeException("Unexpected type $serializedPayload")
                                }
                            }
                            is CommonServerFailure -> {
                                println(serializedPayload.exception)
                                // Goes to shouldRetryOnException, which retries only
                                // ServerNotReadyYet and ServerThrottling.
                                throw serializedPayload.exception
                            }
                            is UseCaseFailure -> {
                                println("Use case exception !!! ------------------------------------------------------------------- !!!")
                                println(serializedPayload.exception)
                                throw serializedPayload.exception
                            }
                        }

                    } catch (e: CryptoSignatureValidationFailed) {
                        //Signature did not verify: report the chain failure and verify again with the key it returns
                        val updatedKey =
                            environment.reportChainFailure(serverAddress, serverPublicKey)
                        // Verification is tried once more with the key returned by
                        // reportChainFailure. If it fails again, the exception leaves the catch
                        // and is classified like any other.
                        val payload = CryptoSignature.verifyAndReturnDataAsString(signedData, updatedKey)
                        val serializedPayload =
                            cryptoJson_2.decodeFromString(Result.serializer(), payload)
                        // Handles the payload the same way as the first verification path.
                        when (serializedPayload) {
                            is Success -> {
                                return@retryBlock when (serializedPayload.data) {
                                    is UserDeviceLimit -> {
                                        serializedPayload.data as UserDeviceLimit
                                    }
                                    else -> throw RuntimeException("Unexpected type $serializedPayload")
                                }
                            }
                            is CommonServerFailure -> {
                                println(serializedPayload.exception)
                                throw serializedPayload.exception
                            }
                            is UseCaseFailure -> {
                                println("Use case exception !!! ------------------------------------------------------------------- !!!")
                                println(serializedPayload.exception)
                                throw serializedPayload.exception
                            }
                        }
                    }
                },
                shouldRetryOnException = { e ->
                    val clientException = PlatformKtorExceptionHandler.handleClientException(e)

                    when {
                        // Use case failures from the server end retrying immediately.
                        clientException is GetDevicesUseCase.GetDevicesUseCaseExceptions -> {
                            //Use case exceptions are not retried
                            false
                        }
                        // Retried only when the server reports it is not ready or is throttling.
                        clientException is CommonServerException -> {
                            when (clientException) {
                                is CommonServerException.ServerNotReadyYet -> true
                                is CommonServerException.ServerThrottling -> true
                                else -> false
                            }
                        }
                        // Network failures are the only client-side case that gets another
                        // attempt.
                        clientException is CommonClientException.NetworkException -> {
                            //Network exceptions are retried
                            retryLogger.debug("Network exception ${e}")
                            true
                        }
                        // A 4xx response is final.
                        clientException is ClientRequestException -> {
                            false
                        }
                        // Throws EvriNorSerializationException from the predicate instead of
                        // returning false.
                        clientException is VersionedSerializationException.UnsupportedVersionException -> {
                            // Both serialization branches throw from the predicate, so the
                            // exception that follows is EvriNorSerializationException, not the
                            // original decode error.
                            throw EvriNorSerializationException()
                        }
                        clientException is SerializationException -> {
                            throw EvriNorSerializationException()
                        }
                        // A 5xx response is not retried and is rewrapped in finalExceptionBlock.
                        clientException is ServerResponseException -> {
                            //Server errors are not retried
                            false
                        }

                        else -> {
                            //Anything else is an unhandled client side exception
                            throw UnhandledClientException(
                                "${
                                    GetDevicesUseCase.GetDevicesUseCaseExceptions::class.simpleClassNameOrDefault(
                                        "[No reflection]"
                                    )
                                }  exception helper unhandled exception: $e",
                                clientException
                            )
                        }
                    }
                },
                finalExceptionBlock = { e ->
                    val clientConvertedException = PlatformKtorExceptionHandler.handleClientException(e)
                    throw when (clientConvertedException) {
                        is GetDevicesUseCase.GetDevicesUseCaseExceptions -> clientConvertedException.toUseCaseUnionException()
                        is CommonServerException -> clientConvertedException.toUseCaseUnionException()
                        is CommonClientException.NetworkException -> clientConvertedException.toUseCaseUnionException()
                        is ServerResponseException -> {
                            // Every ServerResponseException becomes a GeneralServerException with
                            // e's message before conversion to the union type.
                            CommonServerException.GeneralServerException("Server returned 500: ${e.message}")
                                .toUseCaseUnionException()
                        }
                        else -> {
                            // Unlisted exceptions pass through unchanged.
                            e
                        }
                    }
                }
            )!!
        } else {
            // Reached only when no user id could be resolved; no request is sent in this case.
            logger.error("Current device is null!")
            // The RuntimeException is created only to go with the report and is never thrown.
            CommonAcraReporter.sendReport(
                "Current device is null when trying to get device limit",
                RuntimeException("Marker exception")
            )
            // Returns an unsigned zero limit, so the caller gets a value instead of an exception
            // when there is no current device.
            return UserDeviceLimit(0u)
        }
    }

    /**
     * The companion holds one logger shared by all instances; in this class it is used only by the
     * missing-device branch.
     */
    public companion object {
        /**
         * The logger name is a fixed string, so it stays the same even if the class is renamed.
         */
        val logger: Logger = LoggerFactory.createLogger("ClientGetDevicesUseCaseImpl")
    }
}
