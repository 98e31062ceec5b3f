/*
 * Runs the two passwordless registration calls against whichever server the identity environment
 * selects: requesting a connector code, which yields a PotentialUserId, and registering an initial
 * device, which yields a Device. Both methods run the same steps inside retryBlock. They resolve
 * the server address and signing key, POST the JSON request and read the body as SignedData. They
 * then verify it, decode the signed text as a Result, and return the expected payload or throw the
 * failure it carries. A signature validation failure is reported to the environment, and the same
 * response is checked once more against the key it returns.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.components.KnownServerManagement.EnviromentType
import com.evrinor.common.components.SERVER_ADDRESS_ATTRIBUTE_KEY
import com.evrinor.common.components.SERVER_PUBLIC_KEY_ATTRIBUTE_KEY
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.PotentialUserId
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.util.retryBlock
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.identity.common.endpoints.IdentityServerEndpoints
import com.evrinor.identity.common.usecase.registration.PasswordlessConnectorCodeRequest
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationRequest
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * knownServerManagement supplies the active environment and, per environment type, the server
 * address and public key.
 */
public class ClientPasswordlessRegistrationUseCaseImpl(
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement
) : PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseClient, HasHttpClient {

    override suspend fun requestConnectorCode(
        passwordlessConnectorCodeRequest: PasswordlessConnectorCodeRequest
    ) : PotentialUserId {
        // Server lookup, request and verification all sit inside the block, so every retried
        // attempt reads the environment again and sends a fresh request. The block's value comes
        // from verifyData, typed Transmittable, hence the cast after the call; it holds because
        // Success lets only a PotentialUserId through.
        return retryBlock({
            val environment = knownServerManagement.identityEnvironment
            // The when is used as an expression, so it must cover every environment type; each
            // branch's value is destructured into the server's address and its signature public
            // key.
            val (serverAddress, publicKey) = when (environment.environmentType) {
                EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
            }
            val url = IdentityServerEndpoints.RegistrationEndpoints.connectorCode.withHost(serverAddress)
            val response = httpClient.request {
                url(url)
                setBody(passwordlessConnectorCodeRequest)
                contentType(ContentType.Application.Json)
                // The expected key and address ride along as request attributes for whatever
                // handles the call inside the client.
                attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, publicKey)
                attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                method = HttpMethod.Post
            }
            // The body is read once; verifyData closes over this value, so a second check with
            // another key needs no new request.
            val signedData = response.call.body<SignedData<Result>>()
            // Verifies the signature and gets the signed text, decodes it with cryptoJson_2 as a
            // Result, and then maps it. A Success must wrap a PotentialUserId, or a
            // RuntimeException names the result, and either failure kind prints and rethrows its
            // exception.
            fun verifyData(publicKey: SignaturePublicKey): Transmittable {
                val data = CryptoSignature.verifyAndReturnDataAsString(signedData, publicKey)
                val result = cryptoJson_2.decodeFromString(Result.serializer(), data)
                return when(result) {
                    is Success -> {
                        when(result.data) {
                            is PotentialUserId -> result.data
                            else -> throw RuntimeException("Unexpected type $result")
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
            // Only a signature failure from the first check is caught here. Decoding errors,
            // server failures and a failed check with the new key all leave the block.
            try {
                verifyData(publicKey)
            } catch (t: CryptoSignatureValidationFailed) {
                // The server key chain could not be verified, report it and retry with the refreshed key
                val newPublicKey = environment.reportChainFailure(serverAddress, publicKey)
                verifyData(newPublicKey)
            }
        }, RequestConnectorCodeRetryFilter()::invoke, RequestConnectorCodeExceptionMapper()::invoke) as PotentialUserId
    }

    /**
     * Follows the same flow as requestConnectorCode, but posts to the initial-device endpoint,
     * expects a Device inside Success and gives retryBlock the registerNew filter and mapper.
     */
    override suspend fun registerNew(
        passwordlessRegistrationRequest: PasswordlessRegistrationRequest
    ): Device {
        return retryBlock({
            val environment = knownServerManagement.identityEnvironment
            val (serverAddress, publicKey) = when(environment.environmentType) {
                EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
            }
            val url = IdentityServerEndpoints.RegistrationEndpoints.registerInitialDevice.withHost(serverAddress)
            val response = httpClient.request {
                url(url)
                setBody(passwordlessRegistrationRequest)
                contentType(ContentType.Application.Json)
                attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, publicKey)
                attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                method = HttpMethod.Post
            }
            val signedData = response.call.body<SignedData<Result>>()
            fun verifyData(publicKey: SignaturePublicKey): Transmittable {
                val data = CryptoSignature.verifyAndReturnDataAsString(signedData, publicKey)
                val result = cryptoJson_2.decodeFromString(Result.serializer(), data)
                return when(result) {
                    is Success -> {
                        when(result.data) {
                            is Device -> result.data
                            else -> throw RuntimeException("Unexpected type $result")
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
            try {
                verifyData(publicKey)
            } catch (t: CryptoSignatureValidationFailed) {
                // The server key chain could not be verified, report it and retry with the refreshed key
                val newPublicKey = environment.reportChainFailure(serverAddress, publicKey)
                verifyData(newPublicKey)
            }
        }, RegisterNewRetryFilter()::invoke, RegisterNewExceptionMapper()::invoke) as Device
    }
}

/**
 * The singleton binding means every lookup in one container gets the same instance, built from
 * that container's HttpClient and KnownServerManagement.
 */
fun DI.MainBuilder.passwordlessRegistrationUseCaseImpl() {
    bind<PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseClient> {
        singleton {
            ClientPasswordlessRegistrationUseCaseImpl(instance<HttpClient>(), instance<KnownServerManagement>())
        }
    }
}
