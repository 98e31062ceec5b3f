/*
 * Sends Memento user creation and user lookup requests to a server chosen from the current
 * environment, and accepts a reply only after its signature checks out. Each of the two methods
 * runs its request inside retryBlock. The execution block picks the address and key, sends the
 * request, verifies the SignedData body, decodes it into a Result and unwraps the expected
 * payload. The retry predicate sorts a thrown exception into retry, stop or rethrow, and the final
 * block turns what remains into use-case errors. A DI builder at the end binds the class as a
 * singleton.
 */
package com.evrinor.memento.client.common.usecase.user

import com.evrinor.common.architecture.HasHttpClient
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
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.common.util.retryBlock
import com.evrinor.common.util.retryLogger
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.memento.common.endpoints.endpoints.MementoServerEndpoints
import com.evrinor.memento.common.model.MementoUser
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequestWithPublicKey
import com.evrinor.memento.common.usecase.user.MementoUserCrudUseCase
import com.evrinor.memento.common.usecase.user.SignedMementoUserCreationRecord
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Keeps no state beyond the two injected collaborators, so every call and every retry attempt
 * reads the environment from KnownServerManagement again.
 */
class ClientMementoUserCreationUseCase(override val httpClient: HttpClient, private val knownServerManagement: KnownServerManagement) : MementoUserCrudUseCase.MementoUserCrudUseCaseClient, HasHttpClient {
    /**
     * Each retry attempt repeats the whole sequence, from reading the environment to unwrapping
     * the record, so an attempt may go to a different server if the environment changes between
     * attempts.
     */
    override suspend fun requestMementoUserCreation(mementoUserCreationRequestWithPublicKey: MementoUserCreationRequestWithPublicKey): Pair<SignaturePublicKey, SignedMementoUserCreationRecord> {

        return retryBlock(
            executionBlock = {
                val mementoEnvironment = knownServerManagement.mementoEnvironment
                val (serverAddress, serverPublicKey) = when (mementoEnvironment.environmentType) {
                    // The environment type alone decides the target server and the key used to
                    // verify its reply; the when is used as a value, so a new EnviromentType entry
                    // will not compile until it gets a branch here.
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                }
                val endpoint = MementoServerEndpoints.MementoUserEndpoints.mementoUserCreation
                val response = httpClient.post {
                    // The endpoint is resolved against the chosen server address before it is
                    // copied into the request URL.
                    url.takeFrom(endpoint.withHost(serverAddress))
                    // The body is sent as JSON, per the content type set on the next line.
                    setBody(mementoUserCreationRequestWithPublicKey)
                    contentType(ContentType.Application.Json)
                    // The key and address travel as Ktor request attributes, which are not sent
                    // over the wire, so code in the client pipeline can see which server and key
                    // this request was meant for.
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                }
                val responseSignedData: SignedData<Result> = response.body()
                var verifiedPublicKey = serverPublicKey
                val responseAsData = try {
                    // The payload is decoded only after this check passes, so an unverified body
                    // is never parsed into a Result.
                    CryptoSignature.verifyAndReturnDataAsString(responseSignedData, serverPublicKey)
                } catch (e: CryptoSignatureValidationFailed) {
                    // On a signature failure the environment is told of the failed key and returns
                    // another one, and verification is tried once more with it. A second failure
                    // is not caught here, so it reaches shouldRetryOnException.
                    val newPublicKey = mementoEnvironment.reportChainFailure(serverAddress, serverPublicKey)
                    // Set before the second check; if that check also fails, the exception leaves
                    // the attempt and this value is discarded with it.
                    verifiedPublicKey = newPublicKey
                    CryptoSignature.verifyAndReturnDataAsString(responseSignedData, newPublicKey)
                }
                val response2 = cryptoJson_2.decodeFromString<Result>(responseAsData)
                val result: SignedMementoUserCreationRecord = when (response2) {
                    is Success -> {
                        // A Success carrying any other payload type is thrown as a
                        // RuntimeException, which shouldRetryOnException handles like any other failure.
                        if (response2.data !is SignedMementoUserCreationRecord) {
                            // The message embeds the whole Result, payload included.
                            throw RuntimeException("Unexpected type $response2")
                        } else {
                            // The type check above guarantees this cast succeeds.
                            response2.data as SignedMementoUserCreationRecord
                        }
                    }

                    is CommonServerFailure -> {
                        // Server-reported failures are printed to standard output and thrown
                        // unchanged, so the predicate judges the server's own exception; for
                        // example, ServerThrottling is retried while any other
                        // CommonServerException stops.
                        println(response2.exception)
                        throw response2.exception
                    }

                    is UseCaseFailure -> {
                        println("Use case exception !!! ------------------------------------------------------------------- !!!")
                        println(response2.exception)

                        // A CreateMementoUserUseCaseException thrown here makes the predicate
                        // answer false, so use-case errors are not retried.
                        throw response2.exception
                    }
                }
                // The pair carries the key under which the response verified, which is the key
                // returned by reportChainFailure when the first check failed.
                Pair(verifiedPublicKey, result)
            },
            shouldRetryOnException = { t ->
                val t2 = PlatformKtorExceptionHandler.handleClientException(t)
                when (t2) {
                    is MementoUserCrudUseCase.CreateMementoUserUseCaseException -> false
                    is CommonServerException -> t2 is CommonServerException.ServerNotReadyYet
                            || t2 is CommonServerException.ServerThrottling

                    is CommonClientException.NetworkException -> {
                        // Logs the original t, not the mapped t2, and always asks for another
                        // attempt.
                        retryLogger.debug("Network exception $t")
                        true
                    }

                    is ClientRequestException -> false
                    is VersionedSerializationException.UnsupportedVersionException -> {
                        // Instead of returning an answer, the predicate throws a new
                        // EvriNorSerializationException and passes no cause, so the original
                        // exception is not attached.
                        throw EvriNorSerializationException()
                    }
                    is SerializationException -> {
                        throw EvriNorSerializationException()
                    }
                    else -> {
                        // A 5xx response stops the retries; finalExceptionBlock has a branch that
                        // turns it into a GeneralServerException.
                        if (t2 is ServerResponseException) {
                            false
                        } else {
                            // Every exception not matched above is wrapped here with t2 as its
                            // cause, including the RuntimeException for an unexpected payload
                            // unless handleClientException maps it to another type. The message
                            // names CreateMementoUserUseCaseException's class, or the fallback
                            // text when the name can't be read.
                            throw UnhandledClientException(
                                simpleClassNameOrDefault(MementoUserCrudUseCase.CreateMementoUserUseCaseException::class, "[No reflection]") + "  exception helper unhandled exception: " + t,
                                t2
                            )
                        }
                    }
                }
            },
            finalExceptionBlock = { t ->
                val ex = PlatformKtorExceptionHandler.handleClientException(t)
                throw when (ex) {
                    is MementoUserCrudUseCase.CreateMementoUserUseCaseException -> ex.toUseCaseUnionException()
                    is CommonServerException -> ex.toUseCaseUnionException()
                    is CommonClientException.NetworkException -> ex.toUseCaseUnionException()

                    is ServerResponseException -> {
                        // Keeps the original t's message in the text; any type not listed falls to
                        // the else branch and is rethrown as the original t, not the mapped ex.
                        CommonServerException.GeneralServerException("Server returned 500: ${t.message}")
                            .toUseCaseUnionException()
                    }

                    else -> t
                }
            }
        )!!
    }

    /**
     * Fetches the user with the given id using the same server choice, verification, retry rules
     * and error mapping as creation, but returns only the MementoUser, without the key that
     * verified it.
     */
    override suspend fun getMementoUser(authenticatedUserId: EvriNorUserId): MementoUser {
        return retryBlock(
            executionBlock = {
                val mementoEnvironment = knownServerManagement.mementoEnvironment
                val endpoint =
                    MementoServerEndpoints.MementoUserEndpoints.mementoUserRetrieval.arguments(
                        "userId" to authenticatedUserId.id
                    )
                val (serverAddress, serverPublicKey) = when (mementoEnvironment.environmentType) {
                    // Same environment-to-server choice as in requestMementoUserCreation.
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                }
                val response = httpClient.get {
                    // The GET has no body; the user id reaches the server through the endpoint's
                    // userId argument filled in above.
                    url.takeFrom(endpoint.withHost(serverAddress))
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                }
                val responseSignedData: SignedData<Result> = response.body()
                val responseAsData = try {
                    // As in creation, decoding waits until the signature has been checked against
                    // the chosen server's key.
                    CryptoSignature.verifyAndReturnDataAsString(responseSignedData, serverPublicKey)
                } catch (e: CryptoSignatureValidationFailed) {
                    // As above, a second verification failure with the replacement key propagates
                    // to shouldRetryOnException.
                    val newPublicKey = mementoEnvironment.reportChainFailure(serverAddress, serverPublicKey)
                    // The replacement key is used only for this check and is not returned to the
                    // caller.
                    CryptoSignature.verifyAndReturnDataAsString(responseSignedData, newPublicKey)
                }
                val response2 = cryptoJson_2.decodeFromString<Result>(responseAsData)
                val result: MementoUser = when (response2) {
                    is Success -> {
                        // A Success whose data is not a MementoUser is thrown as a
                        // RuntimeException and goes through shouldRetryOnException.
                        if (response2.data !is MementoUser) {
                            // The message embeds the whole Result.
                            throw RuntimeException("Unexpected type $response2")
                        } else {
                            response2.data as MementoUser
                        }
                    }

                    is CommonServerFailure -> {
                        // Printed and rethrown unchanged for the predicate to classify.
                        println(response2.exception)
                        throw response2.exception
                    }

                    is UseCaseFailure -> {
                        println("Use case exception !!! ------------------------------------------------------------------- !!!")
                        println(response2.exception)

                        throw response2.exception
                    }
                }
                result
            },
            shouldRetryOnException = { t ->
                val t2 = PlatformKtorExceptionHandler.handleClientException(t)
                when (t2) {
                    is MementoUserCrudUseCase.CreateMementoUserUseCaseException -> false
                    is CommonServerException -> t2 is CommonServerException.ServerNotReadyYet
                            || t2 is CommonServerException.ServerThrottling

                    is CommonClientException.NetworkException -> {
                        // Network errors are always retried, and only this case logs before
                        // answering.
                        retryLogger.debug("Network exception $t")
                        true
                    }

                    is ClientRequestException -> false
                    is VersionedSerializationException.UnsupportedVersionException -> {
                        // Throws from inside the predicate rather than answering, with no cause
                        // attached.
                        throw EvriNorSerializationException()
                    }
                    is SerializationException -> {
                        throw EvriNorSerializationException()
                    }

                    else -> {
                        // A 5xx response stops the retries and is later mapped by
                        // finalExceptionBlock.
                        if (t2 is ServerResponseException) {
                            false
                        } else {
                            // Wraps any exception not matched above, with t2 as its cause; the
                            // message still names the creation exception class.
                            throw UnhandledClientException(
                                simpleClassNameOrDefault(MementoUserCrudUseCase.CreateMementoUserUseCaseException::class, "[No reflection]") + "  exception helper unhandled exception: " + t,
                                t2
                            )
                        }
                    }
                }
            },
            finalExceptionBlock = { t ->
                val ex = PlatformKtorExceptionHandler.handleClientException(t)
                throw when (ex) {
                    is MementoUserCrudUseCase.CreateMementoUserUseCaseException -> ex.toUseCaseUnionException()
                    is CommonServerException -> ex.toUseCaseUnionException()
                    is CommonClientException.NetworkException -> ex.toUseCaseUnionException()

                    is ServerResponseException -> {
                        // Any other type falls through and is rethrown as the original t.
                        CommonServerException.GeneralServerException("Server returned 500: ${t.message}")
                            .toUseCaseUnionException()
                    }

                    else -> t
                }
            }
        )!!
    }
}

/**
 * Registers the client under MementoUserCrudUseCaseClient for any container that calls this
 * builder.
 */
fun DI.MainBuilder.clientMementoUserCrudUseCaseDI() {
    bind<MementoUserCrudUseCase.MementoUserCrudUseCaseClient> {
        // A singleton binding means every resolver shares one instance, and with it one
        // HttpClient.
        singleton {
            // Both instance() calls resolve by parameter type, an HttpClient and a
            // KnownServerManagement, so the same container must hold bindings for both.
            ClientMementoUserCreationUseCase(instance(), instance())
        }
    }
}
