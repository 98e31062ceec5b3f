/*
 * Fetches the current device user's email from a server and returns it as a String. The retry
 * block builds a GET request for the user-email endpoint and sends it to the server picked by the
 * environment type, with that server's address and public key attached as request attributes. The
 * signed Result in the response goes to a local helper that verifies and decodes it. If the
 * signature check fails, the environment reports a chain failure and the payload is checked once
 * more with the key it returns. The second and third lambdas passed to retryBlock classify and
 * convert exceptions, and a Kodein binding registers the client as a singleton.
 */
package com.evrinor.identity.client.common.usecase.users.info

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.components.SERVER_ADDRESS_ATTRIBUTE_KEY
import com.evrinor.common.components.SERVER_PUBLIC_KEY_ATTRIBUTE_KEY
import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UnhandledClientException
import com.evrinor.common.model.UseCaseException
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
import com.evrinor.identity.common.usecase.users.info.GetUserEmailUseCase
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import kotlinx.serialization.SerializationException
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Exposes httpClient through HasHttpClient and reads server and device details from the two
 * management components on every call.
 */
class GetUserEmailUseCaseUseCaseClientImpl(
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement,
    private val clientKeyManagement: ClientKeyManagement
) : GetUserEmailUseCase.GetUserEmailUseCaseUseCaseClient, HasHttpClient {

    override suspend fun getUserEmail(): String {

        // Checks the signature over the payload string with the given key, then decodes that
        // string as a Result with cryptoJson_2. Success must carry a UserEmail, or a
        // RuntimeException is thrown. Both failure variants print and then rethrow their wrapped
        // exception, so the caller gets either the email or an exception.
        suspend fun deserializeAndVerify(signedData: SignedData<Result>, publicKey: SignaturePublicKey): GetUserEmailUseCase.UserEmail {

            val result = CryptoSignature.verifyAndReturnDataAsString(signedData, publicKey).let {
                cryptoJson_2.decodeFromString(Result.serializer(), it)
            }
            when (result) {
                is Success -> {
                    if (result.data is GetUserEmailUseCase.UserEmail) {
                        return result.data as GetUserEmailUseCase.UserEmail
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

        // Every attempt rebuilds the request from scratch, so a retry sees the current device,
        // environment and server key.
        val rawResult =
            retryBlock(executionBlock = {
                // Preparation for request
                val environment = knownServerManagement.identityEnvironment
                val client = clientKeyManagement.provideCurrentDevice()!!
                val contextualUrl =
                    IdentityServerEndpoints.UserEndpoints.getUserEmail.arguments(
                        "userId" to client.userId.id
                    )
                val (serverAddress, serverPublicKey) = when (environment.environmentType) {
                    // Each getter gives an address and key pair. The pair is destructured, and
                    // both values are used for the URL, the attributes and the signature check.
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                }
                val contextualUrlWithHost = contextualUrl.withHost(serverAddress)
                val httpRequestBuilder = HttpRequestBuilder().apply {
                    // The endpoint's path and userId argument are joined with the chosen server
                    // address before the URL is copied into the builder.
                    url.takeFrom(contextualUrlWithHost)
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                    method = HttpMethod.Get
                }
                // End section

                // Request specific section
                val statement = HttpStatement(httpRequestBuilder, httpClient).execute()
                val localResult = statement.call.body<SignedData<Result>>()
                return@retryBlock try {
                    // The first check uses the same key that went out with the request.
                    deserializeAndVerify(localResult, serverPublicKey)
                } catch (failed: CryptoSignatureValidationFailed) {
                    // Report the chain failure and verify again with the server key it yields
                    val newServer =
                        environment.reportChainFailure(serverAddress, serverPublicKey)
                    // This check uses the key returned by reportChainFailure. If it also fails,
                    // the exception leaves the block and reaches the handlers below.
                    deserializeAndVerify(localResult, newServer)
                }
            }, { exception ->
                val clientException = PlatformKtorExceptionHandler.handleClientException(exception)
                // Works on the exception after handleClientException has mapped it. Only
                // server-not-ready, throttling and network exceptions return true. Use-case,
                // client-request, server-response and other server exceptions return false, and
                // serialization problems or unknown types throw instead of returning.
                when (clientException) {

                    is GetUserEmailUseCase.GetUserEmailUseCaseException -> {
                        false
                    }

                    is CommonServerException -> {
                        when (clientException) {
                            is CommonServerException.ServerNotReadyYet -> true
                            is CommonServerException.ServerThrottling -> true
                            else -> false
                        }
                    }

                    is CommonClientException.NetworkException -> {
                        // Logs the original exception, not the mapped one.
                        retryLogger.debug("Network exception ${exception}")
                        true
                    }

                    is ClientRequestException -> {
                        false
                    }

                    is VersionedSerializationException.UnsupportedVersionException -> {
                        // Both an unsupported payload version and a general serialization error
                        // come out as the same EvriNorSerializationException.
                        throw EvriNorSerializationException()
                    }

                    is SerializationException -> {
                        throw EvriNorSerializationException()
                    }

                    is ServerResponseException -> {
                        false
                    }

                    else -> {
                        // The message starts with the use-case exception's class name, or "[No
                        // reflection]" if that name is not available, and the mapped exception is
                        // passed along with it.
                        throw UnhandledClientException(
                            GetUserEmailUseCase.GetUserEmailUseCaseException::class.simpleClassNameOrDefault("[No reflection]") + "  exception helper unhandled exception: " + exception,
                            clientException
                        )
                    }
                }
            }, {
                // Maps the exception again and converts use-case, server and network exceptions to
                // their union form before throwing them to the caller.
                val clientException = PlatformKtorExceptionHandler.handleClientException(it)
                when (clientException) {
                    is GetUserEmailUseCase.GetUserEmailUseCaseException -> {
                        throw (clientException as UseCaseException).toUseCaseUnionException()
                    }

                    is CommonServerException -> {
                        throw (clientException as CommonServerException).toUseCaseUnionException()
                    }

                    is CommonClientException.NetworkException -> {
                        throw (clientException as CommonClientException.NetworkException).toUseCaseUnionException()
                    }

                    is ServerResponseException -> {
                        // A ServerResponseException becomes a GeneralServerException carrying the
                        // original message, then goes to its union form.
                        throw CommonServerException.GeneralServerException("Server returned 500: ${it.message}")
                            .toUseCaseUnionException()
                    }

                    else -> {
                        // Rethrows the original exception unchanged, not the mapped one.
                        throw it
                    }
                }
            })
        // Pulls the email field out of the verified UserEmail.
        return rawResult!!.email
    }

}

/**
 * Gives all three constructor dependencies through instance(), and singleton means one client
 * object is shared by every resolution of this binding.
 */
fun DI.MainBuilder.getUserEmailUseCaseDI() {
    bind<GetUserEmailUseCase.GetUserEmailUseCaseUseCaseClient> {
        singleton {
            GetUserEmailUseCaseUseCaseClientImpl(
                httpClient = instance(),
                knownServerManagement = instance(),
                clientKeyManagement = instance()
            )
        }
    }
}
