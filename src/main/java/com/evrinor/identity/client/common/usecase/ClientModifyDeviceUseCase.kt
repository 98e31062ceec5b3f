/*
 * Renames and removes a device of the current user by sending signed-reply requests to the server
 * chosen for the active environment. Each method picks a server address and public key, builds a
 * Ktor request on a route from IdentityServerEndpoints, and decodes the reply as a
 * SignedData<Result> envelope checked against that key. The work runs inside retryBlock with three
 * lambdas: the request itself, a predicate that sorts failures into retry or stop, and a final
 * mapper that turns the last exception into a use-case exception. Both methods follow the same
 * pipeline and differ only in route, HTTP method, request body and expected success payload.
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
import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.common.util.retryBlock
import com.evrinor.common.util.retryLogger
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.identity.common.endpoints.IdentityServerEndpoints
import com.evrinor.identity.common.usecase.devices.AddDeviceUseCase
import com.evrinor.identity.common.usecase.devices.DeviceModificationRequest
import com.evrinor.identity.common.usecase.devices.ModifyDeviceUseCase
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlinx.serialization.SerializationException

/**
 * All fields are vals set at construction. Each call reads the environment and current device
 * again, so a call always uses whatever the two management components report at that moment.
 */
public class ClientModifyDeviceUseCase(override val httpClient: HttpClient, private val knownServerManagement: KnownServerManagement, private val clientKeyManagement: ClientKeyManagement): ModifyDeviceUseCase.ModifyDeviceUseCaseClient, HasHttpClient {
    /**
     * retryBlock returns a nullable value, and the trailing !! turns it into the non-null Device
     * returned to the caller.
     */
    override suspend fun renameDevice(deviceId: DeviceId, newName: String): Device = retryBlock(
        {
            val identityEnvironment = knownServerManagement.identityEnvironment
            // A current device is required; if there is none, !! throws NullPointerException
            // inside the retried block.
            val knownEntity = clientKeyManagement.provideCurrentDevice()!!
            // The user id always comes from the current device entity, while the device id is the
            // caller's target; both fill the named route placeholders.
            val routeEntry = IdentityServerEndpoints.UserEndpoints.DevicesEndpoints.modifyDevice.arguments(Pair("userId", knownEntity.userId.id), Pair("deviceId", deviceId.id))
            // This when is used as a value without an else, so it covers every EnviromentType
            // constant. For example, MEMENTO selects getMementoServer(), and that address and key
            // serve both as the URL host and as the verification key below.
            val (serverAddress, serverPublicKey) = when(identityEnvironment.environmentType) {
                KnownServerManagement.EnviromentType.IDENTITY -> {
                    knownServerManagement.getIdentityServer()
                }
                KnownServerManagement.EnviromentType.MEMENTO -> {
                    knownServerManagement.getMementoServer()
                }
                KnownServerManagement.EnviromentType.PAYMENTS -> {
                    knownServerManagement.getPaymentServer()
                }
            }
            // Combines the route path with the chosen server address to form the full request URL.
            val url = routeEntry.withHost(serverAddress)

            val requestBuilder = HttpRequestBuilder()
            requestBuilder.url.takeFrom(url)
            val request = DeviceModificationRequest(newName)
            requestBuilder.setBody(request)
            requestBuilder.contentType(ContentType.Application.Json)
            // The key and address are stored as request attributes so they travel with the request
            // through the client pipeline.
            requestBuilder.attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
            requestBuilder.attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
            // PATCH, with a JSON body that carries only the new name.
            requestBuilder.method = HttpMethod.Patch

            // The reply body is decoded as a signed envelope; a SerializationException here makes
            // the retry predicate throw EvriNorSerializationException, so it is not retried.
            val signedResult = HttpStatement(requestBuilder, httpClient).execute().body<SignedData<Result>>()

            // A lambda with the public key as receiver, so it can be invoked with the key as the
            // first argument. It verifies the envelope's signature, takes the signed payload as a
            // string and decodes it into a Result with cryptoJson_2.
            val decodeSignedEnvelope: SignaturePublicKey.(SignedData<Result>) -> Result = {
                this.let { publicKey ->
                    val jsonString = CryptoSignature.verifyAndReturnDataAsString(it, publicKey)
                    cryptoJson_2.decodeFromString(Result.serializer(), jsonString)
                }
            }

            // On a signature failure the chain failure is reported and the envelope is verified again with the returned key
            val dto = try {
                decodeSignedEnvelope(serverPublicKey, signedResult)
            } catch (ex: CryptoSignatureValidationFailed) {
                // reportChainFailure returns the key used for the second check. If that check also
                // fails, the exception leaves the block and reaches the retry predicate.
                decodeSignedEnvelope(identityEnvironment.reportChainFailure(serverAddress, serverPublicKey), signedResult)
            }

            // This when is the block's value with no else, so Success, UseCaseFailure and
            // CommonServerFailure are the only Result cases. Only Success can yield a value; both
            // failure types rethrow their carried exception.
            when (dto) {
                is Success -> {
                    val result = dto.data
                    // A Success whose data is not a Device is treated as an error, and the
                    // RuntimeException goes through the same predicate as any other failure.
                    if (result is Device) {
                        result
                    } else {
                        throw RuntimeException("Unexpected type $dto")
                    }
                }
                is UseCaseFailure -> {
                    // The server-side exception is printed to standard output before being
                    // rethrown unchanged.
                    println("Use case exception !!! ------------------------------------------------------------------- !!!")
                    println(dto.exception)
                    throw dto.exception
                }
                is CommonServerFailure -> {
                    // The server failure is printed and then thrown, so its type decides the
                    // predicate's answer: ServerNotReadyYet or ServerThrottling asks for a retry,
                    // while any other CommonServerException stops.
                    println(dto.exception)
                    throw dto.exception
                }
            }
        },
        { exception: Exception ->
            val networkHandledException = PlatformKtorExceptionHandler.handleClientException(exception)
            // Only network exceptions, ServerNotReadyYet and ServerThrottling return true.
            // Serialization and unsupported-version errors throw EvriNorSerializationException at
            // once, and anything unmatched becomes UnhandledClientException.
            when (networkHandledException) {
                is AddDeviceUseCase.AddDeviceUseCaseException -> false
                is CommonServerException -> networkHandledException is CommonServerException.ServerNotReadyYet || networkHandledException is CommonServerException.ServerThrottling
                is CommonClientException.NetworkException -> {
                    // The original exception is logged, not the converted one.
                    retryLogger.debug("Network exception $exception")
                    true
                }
                is ClientRequestException -> false
                is VersionedSerializationException.UnsupportedVersionException -> throw EvriNorSerializationException()
                is SerializationException -> throw EvriNorSerializationException()
                is ServerResponseException -> false
                else -> throw UnhandledClientException(
                    AddDeviceUseCase.AddDeviceUseCaseException::class.simpleClassNameOrDefault("[No reflection]") + "  exception helper unhandled exception: $exception",
                    networkHandledException
                )
            }
        },
        { exception: Exception ->
            val maybeClientConvertedException = PlatformKtorExceptionHandler.handleClientException(exception)
            // Every branch produces an exception to throw. Known types are converted with
            // toUseCaseUnionException, a Ktor 5xx ServerResponseException is wrapped as
            // GeneralServerException with the original message, and anything else is rethrown as
            // it came in.
            throw when (maybeClientConvertedException) {
                is AddDeviceUseCase.AddDeviceUseCaseException -> maybeClientConvertedException.toUseCaseUnionException()
                is CommonServerException -> maybeClientConvertedException.toUseCaseUnionException()
                is CommonClientException.NetworkException -> maybeClientConvertedException.toUseCaseUnionException()
                is ServerResponseException -> CommonServerException.GeneralServerException("Server returned 500: " + exception.message).toUseCaseUnionException()
                else -> exception
            }
        }
    )!!


    /**
     * Returns Unit once the server confirms the deletion with an EmptyResponse payload; every
     * failure surfaces as an exception.
     */
    override suspend fun removeDevice(deviceId: DeviceId) {
        // The block's value is discarded here, so no non-null assertion is applied to retryBlock's
        // result.
        retryBlock(
            {
                // Server selection, route arguments and current-device lookup match renameDevice,
                // so an environment change between calls redirects both methods the same way.
                val identityEnvironment = knownServerManagement.identityEnvironment
                val knownEntity = clientKeyManagement.provideCurrentDevice()!!
                val routeEntry = IdentityServerEndpoints.UserEndpoints.DevicesEndpoints.deleteDevice.arguments(Pair("userId", knownEntity.userId.id), Pair("deviceId", deviceId.id))
                val (serverAddress, serverPublicKey) = when(identityEnvironment.environmentType) {
                    KnownServerManagement.EnviromentType.IDENTITY -> {
                        knownServerManagement.getIdentityServer()
                    }
                    KnownServerManagement.EnviromentType.MEMENTO -> {
                        knownServerManagement.getMementoServer()
                    }
                    KnownServerManagement.EnviromentType.PAYMENTS -> {
                        knownServerManagement.getPaymentServer()
                    }
                }
                val url = routeEntry.withHost(serverAddress)
                val requestBuilder = HttpRequestBuilder()
                requestBuilder.url.takeFrom(url)
                requestBuilder.attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                requestBuilder.attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                // DELETE carries no body and no content type; only the URL and the two attributes
                // are set.
                requestBuilder.method = HttpMethod.Delete

                // Even a bodiless operation must be answered with a signed Result envelope,
                // decoded exactly as in renameDevice.
                val signedResult = HttpStatement(requestBuilder, httpClient).execute().body<SignedData<Result>>()

                val decodeSignedEnvelope: SignaturePublicKey.(SignedData<Result>) -> Result = {
                    this.let { publicKey ->
                        val jsonString = CryptoSignature.verifyAndReturnDataAsString(it, publicKey)
                        cryptoJson_2.decodeFromString(Result.serializer(), jsonString)
                    }
                }

                // On a signature failure the chain failure is reported and the envelope is verified again with the returned key
                val dto = try {
                    decodeSignedEnvelope(serverPublicKey, signedResult)
                } catch (ex: CryptoSignatureValidationFailed) {
                    // Same fallback as in renameDevice: a second verification with the key from
                    // reportChainFailure, whose own failure propagates to the predicate.
                    decodeSignedEnvelope(identityEnvironment.reportChainFailure(serverAddress, serverPublicKey), signedResult)
                }

                when (dto) {
                    is Success -> {
                        val result = dto.data
                        // A Success counts only when its data is EmptyResponse; the value itself
                        // is not used further.
                        if (result is EmptyResponse) {
                            result
                        } else {
                            throw RuntimeException("Unexpected type $dto")
                        }
                    }
                    is UseCaseFailure -> {
                        // UseCaseFailure and CommonServerFailure are printed and rethrown, as in
                        // renameDevice.
                        println("Use case exception !!! ------------------------------------------------------------------- !!!")
                        println(dto.exception)
                        throw dto.exception
                    }
                    is CommonServerFailure -> {
                        println(dto.exception)
                        throw dto.exception
                    }
                }
            },
            { exception: Exception ->
                val networkHandledException = PlatformKtorExceptionHandler.handleClientException(exception)
                // Same classification as in renameDevice. Ktor's ClientRequestException (4xx) and
                // ServerResponseException (5xx) both return false and stop retrying. A
                // NetworkException returns true, and so does a CommonServerException only when it
                // is ServerNotReadyYet or ServerThrottling.
                when (networkHandledException) {
                    is AddDeviceUseCase.AddDeviceUseCaseException -> false
                    is CommonServerException -> networkHandledException is CommonServerException.ServerNotReadyYet || networkHandledException is CommonServerException.ServerThrottling
                    is CommonClientException.NetworkException -> {
                        // Logs the unconverted exception at debug level before asking for another
                        // attempt.
                        retryLogger.debug("Network exception $exception")
                        true
                    }
                    is ClientRequestException -> false
                    is VersionedSerializationException.UnsupportedVersionException -> throw EvriNorSerializationException()
                    is SerializationException -> throw EvriNorSerializationException()
                    is ServerResponseException -> false
                    else -> throw UnhandledClientException(
                        AddDeviceUseCase.AddDeviceUseCaseException::class.simpleClassNameOrDefault("[No reflection]") + "  exception helper unhandled exception: $exception",
                        networkHandledException
                    )
                }
            },
            { exception: Exception ->
                val maybeClientConvertedException = PlatformKtorExceptionHandler.handleClientException(exception)
                // The final mapping matches renameDevice. For example, a 5xx response ends as
                // GeneralServerException converted with toUseCaseUnionException, and an exception
                // of any unmatched type is rethrown unchanged.
                throw when (maybeClientConvertedException) {
                    is AddDeviceUseCase.AddDeviceUseCaseException -> maybeClientConvertedException.toUseCaseUnionException()
                    is CommonServerException -> maybeClientConvertedException.toUseCaseUnionException()
                    is CommonClientException.NetworkException -> maybeClientConvertedException.toUseCaseUnionException()
                    is ServerResponseException -> CommonServerException.GeneralServerException("Server returned 500: " + exception.message).toUseCaseUnionException()
                    else -> exception
                }
            }
        )
    }
}
