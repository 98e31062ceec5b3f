/*
 * Keeps, for each of three server kinds (identity, memento, payments), a map from server address
 * to the signature public key learned by challenging that server and validating its identity chain
 * against the root signature key. The ServerEnvironment inner classes build GET, POST, DELETE and
 * PATCH requests from a RouteEntry aimed at the configured address, read the signed Result reply,
 * and verify it with the cached key. If verification fails, reportChainFailure challenges the
 * server again and overwrites the cached key. A Success is cast to the caller's type, and both
 * failure kinds rethrow their exception. Constructing an instance also installs two of its methods
 * in companion function fields, so that code holding no reference to the instance can reach them.
 */
package com.evrinor.common.components

import com.evrinor.common.architecture.Component
import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.deployment.IdentityServerAddressProvider
import com.evrinor.common.deployment.MementoServerAddressProvider
import com.evrinor.common.deployment.PaymentsServerAddressProvider
import com.evrinor.common.deployment.getRootSignaturePublicKey
import com.evrinor.common.model.crypto.validateAndGetLastPublicKey
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.routing.RouteEntry
import com.evrinor.common.usecase.identity.ServerIdentityUseCase
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.utils.logging.LoggerFactory
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import io.ktor.util.AttributeKey
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton


/**
 * Each of the four route-entry helpers puts both attributes on the request after the caller's
 * block has run, so code that sees the request can read which address and key it was resolved
 * against.
 */
val SERVER_ADDRESS_ATTRIBUTE_KEY = AttributeKey<String>("ExpectedServerAddress")
val SERVER_PUBLIC_KEY_ATTRIBUTE_KEY = AttributeKey<SignaturePublicKey>("ExpectedServerPublicKey")

/**
 * Kodein singletons are created on first retrieval, so the companion workarounds keep their
 * throwing defaults until something first resolves this binding.
 */
fun DI.MainBuilder.knownServerManagementDI() {
    bind {
        singleton {
            KnownServerManagement(
                instance<ServerIdentityUseCase.ClientGetServerIdentityChainUseCase>(),
                instance<IdentityServerAddressProvider>(),
                instance<MementoServerAddressProvider>(),
                instance<PaymentsServerAddressProvider>()
            )
        }
    }
}


class KnownServerManagement(
    private val getServerIdentityChainUseCase: ServerIdentityUseCase.ClientGetServerIdentityChainUseCase,
    private val identityServerAddressProvider: IdentityServerAddressProvider,
    private val mementoServerAddressProvider: MementoServerAddressProvider,
    private val paymentServerAddressProvider: PaymentsServerAddressProvider
) : Component {
   


    /**
     * Only lambdas capturing this are stored here; they touch the logger and maps, which are
     * initialized further down, only when invoked later, not during construction.
     */
    init {
        getIdentityServerWorkaround = { getIdentityServer() }
        reportChainFailureWorkaround = { serverAddress: String, failedPublicKey: SignaturePublicKey, enviromentType: EnviromentType ->
            reportChainFailure(
                serverAddress,
                failedPublicKey,
                enviromentType
            )
        }
    }


    /**
     * Picks which address provider and which cached map a lookup or a key refresh uses.
     */
    enum class EnviromentType {
        IDENTITY,
        MEMENTO,
        PAYMENTS
    }

    private val logger = LoggerFactory.createLogger("KnownServerManagement")

    /**
     * Holds no state of its own; environmentType alone decides which server every helper below
     * resolves and which map a key refresh updates.
     */
    abstract inner class ServerEnvironment {
        abstract val environmentType: EnviromentType

     
        // Forwards to the outer method with this environment's type, so the refreshed key lands in
        // the matching map.
        suspend fun reportChainFailure(serverAddress: String, serverPublicKey: SignaturePublicKey): SignaturePublicKey {
            return this@KnownServerManagement.reportChainFailure(serverAddress, serverPublicKey, environmentType)
        }

        // Inline and reified so that T can be checked at runtime against the decoded data; block
        // performs the network call exactly once, and its signed reply is checked at most twice,
        // once with the cached key and once with a freshly fetched one.
        suspend inline fun <reified T> serverChainHandler(block: (String, SignaturePublicKey) -> SignedData<Result>): T {

            // The first call for an address challenges the server, and later calls read the cached
            // key.
            val (serverAddress: String, serverPublicKey: SignaturePublicKey) = when (environmentType) {
                EnviromentType.IDENTITY -> getIdentityServer()
                EnviromentType.MEMENTO -> getMementoServer()
                EnviromentType.PAYMENTS -> getPaymentServer()
            }
            
            val firstTryResult = block(serverAddress, serverPublicKey)
            // On a signature failure the server key is re-fetched and the same response is verified again
            val result: Result = try {
                cryptoJson_2.decodeFromString(
                    Result.serializer(),
                    CryptoSignature.verifyAndReturnDataAsString(firstTryResult, serverPublicKey)
                )
            } catch (signatureValidationException: CryptoSignatureValidationFailed) {
                // Example: the cache holds K1 for address A, but the reply is signed with K2;
                // verifying with K1 throws, the refresh challenges A, stores A to K2 and returns
                // K2, and the second check passes. If that check also fails, its exception
                // propagates to the caller.
                val newPublicKey = reportChainFailure(serverAddress, serverPublicKey)
                cryptoJson_2.decodeFromString(
                    Result.serializer(),
                    CryptoSignature.verifyAndReturnDataAsString(firstTryResult, newPublicKey)
                )
            }
            // Because it is used as an expression, this when compiles only if these three branches
            // cover every Result subtype.
            return when (result) {
                is Success -> {
                    // With T = String and data holding an Int, this throws; a null data passes
                    // only when T is nullable, and for a generic T such as List<String> only the
                    // erased class is checked.
                    if (result.data !is T) {
                        throw RuntimeException("Unexpected type $result")
                    }
                    result.data as T
                }
                is CommonServerFailure -> {
                    // The server-side exception is printed and then rethrown, so the caller sees
                    // the same exception object.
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

       
        // As a member extension on HasHttpClient, this helper can be called only where both this
        // environment and a HasHttpClient are in scope as receivers.
        suspend inline fun <reified T> HasHttpClient.getUsingRouteEntry(
            routeEntry: RouteEntry,
            block: HttpRequestBuilder.(serverAddress: String, serverPublicKey: SignaturePublicKey) -> Unit = { _, _ -> }
        ): T {
            return serverChainHandler<T> { serverAddress, serverPublicKey ->
                val requestBuilder = HttpRequestBuilder().apply {
                    // The URL is set before the caller's block runs, so the block can still change
                    // path or query parts.
                    url.takeFrom(routeEntry.withHost(serverAddress))
                    block(serverAddress, serverPublicKey)
                    // The attributes and the method are set after the block, so any method the
                    // block chooses is overwritten with GET.
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                    method = HttpMethod.Get
                }

                // The reply body is always read as SignedData<Result>, whatever T is; T only
                // matters later, in serverChainHandler.
                val response = HttpStatement(requestBuilder, this@getUsingRouteEntry.httpClient)
                response.execute().call.body<SignedData<Result>>()
            }
        }

        suspend inline fun <reified T> HasHttpClient.postUsingRouteEntry(
            routeEntry: RouteEntry,
            block: HttpRequestBuilder.(serverAddress: String, serverPublicKey: SignaturePublicKey) -> Unit = { _, _ -> }
        ): T {
            return serverChainHandler<T> { serverAddress, serverPublicKey ->
                val requestBuilder = HttpRequestBuilder().apply {
                    url.takeFrom(routeEntry.withHost(serverAddress))
                    block(serverAddress, serverPublicKey)
                    // The JSON content type is set after the block runs, replacing any
                    // Content-Type the block set, and the method is then fixed to POST.
                    contentType(ContentType.Application.Json)
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                    method = HttpMethod.Post
                }
                val response = HttpStatement(requestBuilder, this@postUsingRouteEntry.httpClient)
                response.execute().call.body<SignedData<Result>>()
            }
        }


        suspend inline fun <reified T> HasHttpClient.deleteUsingRouteEntry(
            routeEntry: RouteEntry,
            block: HttpRequestBuilder.(serverAddress: String, serverPublicKey: SignaturePublicKey) -> Unit = { _, _ -> }
        ): T {
            return serverChainHandler<T> { serverAddress, serverPublicKey ->
                val requestBuilder = HttpRequestBuilder().apply {
                    // Same order as the GET helper: URL first, then the caller's block, then
                    // attributes and the DELETE method, with no content type set.
                    url.takeFrom(routeEntry.withHost(serverAddress))
                    block(serverAddress, serverPublicKey)
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                    method = HttpMethod.Delete
                }

                val response = HttpStatement(requestBuilder, this@deleteUsingRouteEntry.httpClient)
                response.execute().call.body<SignedData<Result>>()
            }
        }

        suspend inline fun <reified T> HasHttpClient.patchUsingRouteEntry(
            routeEntry: RouteEntry,
            block: HttpRequestBuilder.(serverAddress: String, serverPublicKey: SignaturePublicKey) -> Unit = { _, _ -> }
        ): T {
            return serverChainHandler<T> { serverAddress, serverPublicKey ->
                val requestBuilder = HttpRequestBuilder().apply {
                    url.takeFrom(routeEntry.withHost(serverAddress))
                    block(serverAddress, serverPublicKey)
                    // As in the POST helper, JSON content type and the method are applied after
                    // the block, so the block cannot override them.
                    contentType(ContentType.Application.Json)
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                    method = HttpMethod.Patch
                }

                val response = HttpStatement(requestBuilder, this@patchUsingRouteEntry.httpClient)
                response.execute().call.body<SignedData<Result>>()
            }
        }
    }
   


    /**
     * Each concrete environment only fixes environmentType; all request behaviour comes from
     * ServerEnvironment.
     */
    inner class IdentityServerEnvirnoment : ServerEnvironment() {
        override val environmentType: EnviromentType = EnviromentType.IDENTITY
    }

    inner class MementoServerEnvironment : ServerEnvironment() {
        override val environmentType: EnviromentType = EnviromentType.MEMENTO
    }

    inner class PaymentsServerEnviroment : ServerEnvironment() {
        override val environmentType: EnviromentType = EnviromentType.PAYMENTS
    }
    
    
   /**
    * Keyed by server address and never cleared, so if a provider starts returning another address,
    * old entries stay and the new address is challenged on first use.
    */
   private val knownIdentityServerMap = mutableMapOf<String, SignaturePublicKey>()
   private val knownMementoServerMap = mutableMapOf<String, SignaturePublicKey>()
   private val knownPaymentsServerMap = mutableMapOf<String, SignaturePublicKey>()

    //Different environments to communicate with different servers
    val identityEnvironment = IdentityServerEnvirnoment()
    val mementoEnvironment = MementoServerEnvironment()
    val paymentsEnvironment = PaymentsServerEnviroment()

    /**
     * Challenges the configured address, validates the returned chain against the root key, and
     * keeps the chain's last key; if either call throws, nothing is stored and the next lookup
     * tries again.
     */
    private suspend fun populateIdentityMap() {
        val knownStartingServer = identityServerAddressProvider.identityServerAddress
        val identity = getServerIdentityChainUseCase.challengeAndVerify(knownStartingServer)
        val serverSignaturePublicKey =
            identity.validateAndGetLastPublicKey(getRootSignaturePublicKey())
        knownIdentityServerMap[knownStartingServer] = serverSignaturePublicKey
    }

    private suspend fun populateMementoMap() {
        val knownStartingServer = mementoServerAddressProvider.mementoServerAddress
        val memento = getServerIdentityChainUseCase.challengeAndVerify(knownStartingServer)
        val serverSignaturePublicKey =
            memento.validateAndGetLastPublicKey(getRootSignaturePublicKey())
        knownMementoServerMap[knownStartingServer] = serverSignaturePublicKey
    }

    private suspend fun populatePaymentMap() {
        val knownStartingServer = paymentServerAddressProvider.paymentsServerAddress
        val payments = getServerIdentityChainUseCase.challengeAndVerify(knownStartingServer)
        val serverSignaturePublicKey =
            payments.validateAndGetLastPublicKey(getRootSignaturePublicKey())
        knownPaymentsServerMap[knownStartingServer] = serverSignaturePublicKey
    }

    /**
     * Reads the provider's current address on every call rather than caching it, so a changed
     * address is picked up on the next request.
     */
    suspend fun getIdentityServer(): Pair<String, SignaturePublicKey> {
        // An address is challenged the first time it is used. After that, its key changes only
        // through reportChainFailure.
        if (!knownIdentityServerMap.containsKey(identityServerAddressProvider.identityServerAddress)) {
            populateIdentityMap()
        }
        return Pair(
            identityServerAddressProvider.identityServerAddress,
            knownIdentityServerMap[identityServerAddressProvider.identityServerAddress]!!
        )
    }

    /**
     * Same lazy fill-then-read pattern as getIdentityServer, but against the memento provider and
     * map.
     */
    suspend fun getMementoServer(): Pair<String, SignaturePublicKey> {
        if (!knownMementoServerMap.containsKey(mementoServerAddressProvider.mementoServerAddress)) {
            populateMementoMap()
        }
        return Pair(
            mementoServerAddressProvider.mementoServerAddress,
            knownMementoServerMap[mementoServerAddressProvider.mementoServerAddress]!!
        )
    }

    /**
     * Same lazy fill-then-read pattern as getIdentityServer, but against the payments provider and
     * map.
     */
    suspend fun getPaymentServer(): Pair<String, SignaturePublicKey> {
        if (!knownPaymentsServerMap.containsKey(paymentServerAddressProvider.paymentsServerAddress)) {
            populatePaymentMap()
        }
        return Pair(
            paymentServerAddressProvider.paymentsServerAddress,
            knownPaymentsServerMap[paymentServerAddressProvider.paymentsServerAddress]!!
        )
    }

    /**
     * The old key is used only for the log line; the server is always challenged again, and the
     * new key is stored under the given address even when that address is not the provider's
     * current one.
     */
    suspend fun reportChainFailure(
        serverAddress: String,
        serverPublicKey: SignaturePublicKey,
        enviromentType: EnviromentType
    ): SignaturePublicKey {
        logger.debug("Reverifying server $serverAddress with old key $serverPublicKey")
        val serverIdentity = getServerIdentityChainUseCase.challengeAndVerify(serverAddress)

        val updatedServerSignaturePublicKey =
            serverIdentity.validateAndGetLastPublicKey(getRootSignaturePublicKey())

        when (enviromentType) {
            EnviromentType.IDENTITY -> {
                knownIdentityServerMap[serverAddress] = updatedServerSignaturePublicKey
            }
            EnviromentType.MEMENTO -> {
                knownMementoServerMap[serverAddress] = updatedServerSignaturePublicKey
            }
            EnviromentType.PAYMENTS -> {
                knownPaymentsServerMap[serverAddress] = updatedServerSignaturePublicKey
            }
        }
        return updatedServerSignaturePublicKey
    }

    /**
     * Runs block with the identity environment as receiver, so its request helpers can be called
     * inside; since the function is inline, block may call suspend functions when the caller is
     * itself suspending.
     */
    inline fun <T> identityServerEnvironment(block: IdentityServerEnvirnoment.() -> T): T {
        return block(identityEnvironment)
    }
    
    inline fun <T> mementoServerEnvironment(block: MementoServerEnvironment.() -> T): T {
        return block(mementoEnvironment)
    }
    
    inline fun <T> paymentsServerEnvironment(block: PaymentsServerEnviroment.() -> T): T {
        return block(paymentsEnvironment)
    }
    
    

    companion object {
        const val serverManagementStorageKey = "ServerManagement"

        // Replaced by the latest constructed instance; the defaults fail until then
        var getIdentityServerWorkaround: suspend () -> Pair<String, SignaturePublicKey> =
            { throw RuntimeException("Hack not initialized yet (auth plugin workaround)") }
            /**
             * Only KnownServerManagement can reassign these fields, which it does from its init
             * block.
             */
            private set

        /**
         * Calls are forwarded to whichever instance was constructed most recently, along with that
         * instance's maps.
         */
        var reportChainFailureWorkaround:
            suspend (String, SignaturePublicKey, EnviromentType) -> SignaturePublicKey =
            { _: String, _: SignaturePublicKey, _: EnviromentType ->
                throw RuntimeException("Hack not initialized yet (auth plugin workaround)")
            }
            private set
    }
}
