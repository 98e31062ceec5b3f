/*
 * Fetches Lemon Squeezy product variants and checkout redirect data from a forwarding server, and
 * registers this client as a DI singleton. Both calls take the same path inside retryBlock. Each
 * picks a server and public key by the environment type of
 * knownServerManagement.mementoEnvironment and sends a GET to the endpoint with both set as
 * request attributes. It then verifies the signed body and decodes it into a Result. A Success
 * yields the typed data and server or use-case failures are rethrown, while a second lambda sorts
 * each failure into true, false or a thrown exception and a third logs and rethrows.
 */
package com.evrinor.payments.lemon_squeezy.usecase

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
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.common.util.retryBlock
import com.evrinor.common.util.retryLogger
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.payments.endpoints.ClientUsePaymentForwarderEndpoints
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyCheckout
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProductInformationUseCase
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProducts
import com.evrinor.payments.integrations.lemon_squeezy.forwarding.LemonSqueezyProductInformationForwarderUseCase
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
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Binds the client as a singleton; the two instance() calls are resolved by the constructor's
 * parameter types, HttpClient then KnownServerManagement, so both must be bound in the same
 * container.
 */
fun DI.MainBuilder.lemonSqueezyProductsUseCaseClientDI() {
    bind<LemonSqueezyProductInformationForwarderUseCase.Client> {
        singleton {
            LemonSqueezyProductInformationForwarderUseCaseClientImpl(
                instance(),
                instance()
            )
        }
    }
}

/**
 * Caches no server, key or environment; each attempt reads them afresh from knownServerManagement.
 */
class LemonSqueezyProductInformationForwarderUseCaseClientImpl(
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement
): LemonSqueezyProductInformationForwarderUseCase.Client,
    HasHttpClient {
    /**
     * Shared by both methods; its tag string is fixed here and is not taken from the class.
     */
    val logger: Logger = LoggerFactory.createLogger("LemonSqueezyMementoForwarderUseCaseClientImpl")
    /**
     * Returns the product list or throws; a Success whose data is some other type ends in a
     * RuntimeException.
     */
    override suspend fun getProductVariants(): LemonSqueezyProducts {
        logger.debug("APP CALLING MEMENTO")
        // retryBlock gets the request block, the failure classifier and the final handler below;
        // its nullable result is forced with !!, so a null result throws NullPointerException.
        return retryBlock(
            {
                // Read inside the block, so each attempt uses the current environment, and this
                // same object later receives reportChainFailure.
                val serverEnvironment: KnownServerManagement.ServerEnvironment =
                    knownServerManagement.mementoEnvironment
                // Route with no arguments; its host comes from the server chosen below.
                val routeEntry = ClientUsePaymentForwarderEndpoints.LemonSqueezyEndpoints.getProductVariants
                // The environment type picks the server getter, e.g. MEMENTO calls
                // getMementoServer; the result destructures into the address and the public key
                // expected to sign its replies.
                val (server, publicKey) = when (serverEnvironment.environmentType) {
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                }
                // withHost binds the route to the chosen server, and the attributes carry that
                // same address and key with the request under the shared attribute keys.
                val response = httpClient.get(routeEntry.withHost(server)) {
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, publicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, server)
                }
                // The body is parsed only as a signed envelope; its payload is not used until
                // verifyAndReturnDataAsString has checked it against a key.
                val firstTryResult = response.body<SignedData<Result>>()
                // On a signature mismatch the chain failure is reported and the data is verified with the returned key
                val result = try {
                    // Verification returns the payload as a string, which cryptoJson_2 then
                    // decodes with the Result serializer.
                    cryptoJson_2.decodeFromString(
                        Result.serializer(),
                        CryptoSignature.verifyAndReturnDataAsString(firstTryResult, publicKey)
                    )
                } catch (failed: CryptoSignatureValidationFailed) {
                    // Only one fallback is tried: if the key from reportChainFailure also fails,
                    // the second verification's exception leaves this block uncaught.
                    val newPublicKey = serverEnvironment.reportChainFailure(server, publicKey)
                    cryptoJson_2.decodeFromString(
                        Result.serializer(),
                        CryptoSignature.verifyAndReturnDataAsString(firstTryResult, newPublicKey)
                    )
                }
                // Only Success returns a value; both failure kinds rethrow the exception they
                // carry, and CommonServerFailure prints it to standard output first.
                result.let {
                    when (it) {
                        is CommonServerFailure -> {
                            println(it.exception)
                            throw it.exception
                        }
                        is Success -> {
                            // The safe cast yields null for any other payload type, e.g. a
                            // checkout object, and the elvis turns that into a RuntimeException
                            // naming the whole Result.
                            it.data as? LemonSqueezyProducts ?: throw RuntimeException("Unexpected type $it")
                        }
                        is UseCaseFailure -> {
                            println("Use case exception !!! ------------------------------------------------------------------- !!!")
                            println(it.exception)
                            throw it.exception
                        }
                    }
                }
            },
            { cause ->
                when (val expectedException = PlatformKtorExceptionHandler.handleClientException(cause)) {
                    is LemonSqueezyProductInformationUseCase.LemonSqueezyProductInformationRetrievalFailedException -> {
                        // The when tests the value from handleClientException, not the raw cause,
                        // and takes the first match, so ServerNotReadyYet and ServerThrottling
                        // must stay above the general CommonServerException branch or they would
                        // get false. This method's own retrieval failure gets false.
                        false
                    }

                    is CommonServerException.ServerNotReadyYet -> true
                    is CommonServerException.ServerThrottling -> true
                    is CommonServerException -> false

                    is CommonClientException.NetworkException -> {
                        // Network exceptions are logged through retryLogger with the original
                        // cause and get true.
                        retryLogger.debug("Network exception $cause")
                        true
                    }
                    is ClientRequestException -> {
                        // Ktor request errors get false, as do server response errors below;
                        // serialization and unsupported-version errors throw
                        // EvriNorSerializationException instead.
                        false
                    }

                    is VersionedSerializationException.UnsupportedVersionException -> throw EvriNorSerializationException()
                    is SerializationException -> throw EvriNorSerializationException()
                    is ServerResponseException -> false
                    else -> {
                        // Any other type is wrapped in UnhandledClientException, with a message
                        // built from the failure class name, or "[No reflection]", plus the raw
                        // cause, and the handled exception attached.
                        throw UnhandledClientException(
                            "${LemonSqueezyProductInformationUseCase.LemonSqueezyProductInformationRetrievalFailedException::class.simpleClassNameOrDefault("[No reflection]")}  exception helper unhandled exception: $cause",
                            expectedException
                        )
                    }
                }
            },
            {
                // Logs the final failure with its text and rethrows it unchanged.
                logger.debug("Failed getting product information $it")
                throw it
            },
        )!!
    }

    /**
     * Same flow as getProductVariants but for the checkout endpoint with variantId as a route
     * argument; the payload must be a LemonSqueezyCheckout.
     */
    override suspend fun getRedirectUrl(variantId: String): LemonSqueezyCheckout {
        logger.debug("APP CALLING MEMENTO getRedirectUrl $variantId")
        return retryBlock(
            {
                val serverEnvironment: KnownServerManagement.ServerEnvironment =
                    knownServerManagement.mementoEnvironment
                // arguments fills the variantId parameter before withHost adds the server; this
                // method does not check variantId before use.
                val routeEntry = ClientUsePaymentForwarderEndpoints.LemonSqueezyEndpoints.getCheckoutUrl.arguments(
                    "variantId" to variantId
                )
                // Server choice matches getProductVariants, so both methods go to the same server
                // for a given environment type.
                val (server, publicKey) = when (serverEnvironment.environmentType) {
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                }
                val response = httpClient.get(routeEntry.withHost(server)) {
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, publicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, server)
                }
                val firstTryResult = response.body<SignedData<Result>>()
                // On a signature mismatch the chain failure is reported and the data is verified with the returned key
                val result = try {
                    cryptoJson_2.decodeFromString(
                        Result.serializer(),
                        CryptoSignature.verifyAndReturnDataAsString(firstTryResult, publicKey)
                    )
                } catch (failed: CryptoSignatureValidationFailed) {
                    // As in getProductVariants, a second verification failure propagates uncaught.
                    val newPublicKey = serverEnvironment.reportChainFailure(server, publicKey)
                    cryptoJson_2.decodeFromString(
                        Result.serializer(),
                        CryptoSignature.verifyAndReturnDataAsString(firstTryResult, newPublicKey)
                    )
                }
                result.let {
                    when (it) {
                        is CommonServerFailure -> {
                            println(it.exception)
                            throw it.exception
                        }
                        is Success -> {
                            // Any other payload type, such as a product list, becomes a
                            // RuntimeException naming the Result.
                            it.data as? LemonSqueezyCheckout ?: throw RuntimeException("Unexpected type $it")
                        }
                        is UseCaseFailure -> {
                            println("Use case exception !!! ------------------------------------------------------------------- !!!")
                            println(it.exception)
                            throw it.exception
                        }
                    }
                }
            },
            { cause ->
                when (val expectedException = PlatformKtorExceptionHandler.handleClientException(cause)) {
                    is LemonSqueezyProductInformationUseCase.LemonSqueezyGetRedirectUrlFailedException -> {
                        // Only this own-failure type differs from getProductVariants; the other
                        // branches return or throw in the same way.
                        false
                    }

                    is CommonServerException.ServerNotReadyYet -> true
                    is CommonServerException.ServerThrottling -> true
                    is CommonServerException -> false

                    is CommonClientException.NetworkException -> {
                        retryLogger.debug("Network exception $cause")
                        true
                    }
                    is ClientRequestException -> {
                        false
                    }

                    is VersionedSerializationException.UnsupportedVersionException -> throw EvriNorSerializationException()
                    is SerializationException -> throw EvriNorSerializationException()
                    is ServerResponseException -> false
                    else -> {
                        // The message names the redirect-url failure class, so logs show which of
                        // the two calls fell through.
                        throw UnhandledClientException(
                            "${LemonSqueezyProductInformationUseCase.LemonSqueezyGetRedirectUrlFailedException::class.simpleClassNameOrDefault("[No reflection]")}  exception helper unhandled exception: $cause",
                            expectedException
                        )
                    }
                }
            },
            {
                // Unlike getProductVariants, this logs at error level without the failure text,
                // then rethrows it.
                logger.error("Failed getting redirect url")
                throw it
            },
        )!!
    }
}
