/*
 * Signs each outgoing request of an HttpClient with the current device's key, and recovers when
 * the identity server asks for the device's identity chain or a fresh ticket. installAuth takes
 * ClientKeyManagement and Json from DI, the companion builds the plugin, and install calls handle,
 * which adds two interceptors. At the Render phase the body and a timestamp are signed and
 * identity headers are added. At HttpSend the request runs as a copy; if the response carries a
 * chain-request or new-ticket header, the chain is uploaded or a ticket fetched and the copy is
 * resent. A request flagged with DONT_SIGN_ATTRIBUTE_KEY skips both interceptors.
 */
package com.evrinor.identity.client.common.component

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.identity.common.components.EvriNorIdentityAuthentication
import com.evrinor.identity.common.endpoints.IdentityServerEndpoints
import com.evrinor.utils.conversion.toBase64String
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.logging.simpleClassNameOrDefault
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.Sender
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.path
import io.ktor.util.AttributeKey
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import org.kodein.di.DirectDIAware
import org.kodein.di.instance

/**
 * Request attribute: when true, handle sends the request once with no chain or ticket handling,
 * and the Render interceptor adds no signature headers; absent or false means signed and retried
 * as needed.
 */
val DONT_SIGN_ATTRIBUTE_KEY = AttributeKey<Boolean>("DontSign")

/**
 * Takes both dependencies from the DI container, so ClientKeyManagement and Json must be bound
 * there before the client is built.
 */
internal fun HttpClientConfig<*>.installAuth(di: DirectDIAware) {
    install(IdentityAuthenticationClientPlugin.Plugin) {
        this.clientKeyManagement = di.instance<ClientKeyManagement>()
        this.json = di.instance<Json>()
    }

}

class IdentityAuthenticationClientPlugin(val clientKeyManagement: ClientKeyManagement, val json: Json) : EvriNorIdentityAuthentication.ClientAuthentication {
    val logger = LoggerFactory.createLogger(IdentityAuthenticationClientPlugin::class.simpleClassNameOrDefault("IdentityRequestSigningDefault"))


    /**
     * Mutable holder filled by the install block; prepare turns it into the plugin and rejects
     * missing values.
     */
    data class IdentityRequestSigningConfiguration(var clientKeyManagement: ClientKeyManagement? = null,
                                                   var json: Json? =null)
    companion object Plugin: HttpClientPlugin<IdentityRequestSigningConfiguration, IdentityAuthenticationClientPlugin> {
        override val key: AttributeKey<IdentityAuthenticationClientPlugin> = AttributeKey("IdentityRequestSigning")

        override fun prepare(block: IdentityRequestSigningConfiguration.() -> Unit): IdentityAuthenticationClientPlugin {
            val config = IdentityRequestSigningConfiguration().apply(block)
            // A missing key manager fails here with a descriptive RuntimeException; a missing json
            // fails only at the !! below, with a NullPointerException.
            if (config.clientKeyManagement == null) {
                throw RuntimeException("Client key management is required for identity request signing")
            }

            return IdentityAuthenticationClientPlugin(config.clientKeyManagement!!, config.json!!)
        }

        // Ktor calls this once per client, and all behavior comes from the interceptors that
        // handle registers.
        override fun install(plugin: IdentityAuthenticationClientPlugin, scope: HttpClient) {
            plugin.handle(scope)
        }
    }


    /**
     * Copies the request's method, URL, headers, body and attributes into a new builder that
     * handle can execute several times. It ties the copy's job to the original's: normal
     * completion of the original completes it, and a failure completes it exceptionally with the
     * same cause. A child coroutine launched in the original's context waits for the copy's job.
     */
    private fun prepareSubRequest(request: HttpRequestBuilder): HttpRequestBuilder {
        val subRequest = HttpRequestBuilder().takeFrom(request)
        val subRequestJob = subRequest.executionContext as CompletableJob

        CoroutineScope(request.executionContext).launch {
            subRequestJob.join()
        }
        request.executionContext.invokeOnCompletion { cause ->
            if (cause == null) {
                subRequestJob.complete()
            } else {
                subRequestJob.completeExceptionally(cause)
            }
        }

        return subRequest
    }

    /**
     * Posts the current device as JSON to the identity-chain endpoint on the same host, port and
     * protocol as the triggering request. If that reply itself asks for a new ticket, a ticket is
     * fetched and the method calls itself, using its own chain request as the template so the
     * address stays the same. It is sent through the Sender, so it does not pass the Render
     * interceptor.
     */
    private suspend fun provideChain(sender: Sender, request: HttpRequestBuilder) {
        val supplyIdentityChainRequestBuilder = HttpRequestBuilder()
        supplyIdentityChainRequestBuilder.url {
            host = request.url.host
            port = request.url.port
            protocol = request.url.protocol
            path(IdentityServerEndpoints.IdentityChainAndAdminEndpoints.provideIdentityChainWithValidTicket.complete)
        }
        supplyIdentityChainRequestBuilder.method = HttpMethod.Post
        // The !! throws a NullPointerException when no current device is stored, so uploading the
        // chain needs a registered device.
        val identityChainJson = json.encodeToString(Device.serializer(), clientKeyManagement.provideCurrentDevice()!!)
        supplyIdentityChainRequestBuilder.setBody(TextContent(identityChainJson, ContentType.Application.Json))
        val identityProvisionCall = sender.execute(supplyIdentityChainRequestBuilder)
        // The server may answer the upload with a ticket request instead of a status; that branch
        // never looks at the status code.
        if (identityProvisionCall.response.headers.contains(EvriNorIdentityAuthentication.HEADER_REQUEST_NEW_TICKET)) {
            logger.debug("New ticket requested")
            requestNewTicket(sender, request)
            logger.debug("Providing chain with new ticket")
            provideChain(sender, supplyIdentityChainRequestBuilder)
        } else {
            // Any other non-OK reply throws, which aborts the intercepted call.
            if (identityProvisionCall.response.status != HttpStatusCode.OK) {
                logger.error("Providing identity chain failed: ${identityProvisionCall.response.status}")
                throw RuntimeException("Providing identity chain failed ${identityProvisionCall.response.status}")
            }
        }
    }

    /**
     * Fetches a new ticket by posting the current device as JSON to the identity server address
     * from KnownServerManagement, not to the request's host. The reply is signed data wrapping a
     * Result; once verified, it yields a Device whose ticket is stored through
     * ClientKeyManagement. A non-OK reply throws.
     */
    private suspend fun requestNewTicket(sender: Sender, request: HttpRequestBuilder) {
        val requestNewTicketRequestBuilder = HttpRequestBuilder()
        val sign = request.attributes.getOrNull(DONT_SIGN_ATTRIBUTE_KEY) ?: true
        val (serverAddress, serverPublicKey) = KnownServerManagement.getIdentityServerWorkaround()

        requestNewTicketRequestBuilder.url(IdentityServerEndpoints.UserEndpoints.DevicesEndpoints.provideNewEvriNorTicket.withHost(serverAddress))
        requestNewTicketRequestBuilder.method = HttpMethod.Post
        val newTicketJson = json.encodeToString(Device.serializer(), clientKeyManagement.provideCurrentDevice()!!)
        requestNewTicketRequestBuilder.setBody(TextContent(newTicketJson, ContentType.Application.Json))
        val requestNewTicketCall = sender.execute(requestNewTicketRequestBuilder)
        if (requestNewTicketCall.response.status == HttpStatusCode.OK) {
            logger.debug("Got new ticket")

            // The whole body is read as SignedData<Result> and checked against the server's public
            // key before its content is used.
            val deviceResult = requestNewTicketCall.response.body<SignedData<Result>>()
            val deviceWithUpdatedTicket = try {
               verifyAndDeserializeDevice(deviceResult, serverPublicKey)
            } catch (exception: CryptoSignatureValidationFailed) {
                // The server key may have changed; report it and verify with the key returned
                val newPublicKey = KnownServerManagement.reportChainFailureWorkaround(serverAddress, serverPublicKey, KnownServerManagement.EnviromentType.IDENTITY)
                // Only one retry: a second CryptoSignatureValidationFailed, raised with the
                // returned key, is not caught and propagates to the intercepted call.
                verifyAndDeserializeDevice(deviceResult, newPublicKey)

            }
            clientKeyManagement.updateEvriNorTicket(deviceWithUpdatedTicket)
        } else {
            logger.error("Getting new ticket failed")
            throw RuntimeException("Getting new ticket failed")
        }
    }

    /**
     * Verifies the signature with the given key and decodes the signed text as a Result with
     * cryptoJson_2, not the plugin's json. Only a Success whose data is a Device returns. A
     * Success holding anything else throws a RuntimeException, and both failure types rethrow the
     * exception they carry, so callers see the server's own error.
     */
    private fun verifyAndDeserializeDevice(signedData: SignedData<Result>, publicKey: SignaturePublicKey): Device {
        val stringData = CryptoSignature.verifyAndReturnDataAsString(signedData, publicKey)
        val unwrapped = cryptoJson_2.decodeFromString(Result.serializer(), stringData)
        return when (unwrapped) {
            is Success -> {
                (unwrapped.data as? Device) ?: throw RuntimeException("Unexpected type $unwrapped")
            }
            is CommonServerFailure -> {
                println(unwrapped.exception)
                throw unwrapped.exception
            }
            is UseCaseFailure -> {
                println("Use case exception !!! ------------------------------------------------------------------- !!!")
                println(unwrapped.exception)
                throw unwrapped.exception
            }
        }
    }

    /**
     * Registers both interceptors on the client; it is called from install, so it runs once per
     * client.
     */
    fun handle(httpClient: HttpClient) {
        httpClient.plugin(HttpSend).intercept { request ->
            val sign = request.attributes.getOrNull(DONT_SIGN_ATTRIBUTE_KEY) ?: false
            // The flag is named sign but holds the DONT_SIGN value, so true here means send
            // unchanged, once, with no retry.
            if (sign) {
                return@intercept execute(request)
            }
            // Each attempt executes this same copy, which keeps the headers the Render interceptor
            // already set on the original, so a repeat resends the same signature and timestamp.
            val subRequest = prepareSubRequest(request)
            val call = execute(subRequest)
            // A chain request is answered by uploading the chain. A new-ticket request is answered
            // by fetching a ticket and then uploading the chain. Any other response is returned as
            // it is.
            if (call.response.headers.contains(EvriNorIdentityAuthentication.HEADER_REQUEST_IDENTITY_CHAIN)) {
                logger.debug("Identity chain requested")

                provideChain(this, request)

                logger.debug("Repeating request after chain was stored.")

            } else if (call.response.headers.contains(EvriNorIdentityAuthentication.HEADER_REQUEST_NEW_TICKET)) {
                logger.debug("New ticket requested")
                requestNewTicket(this, request)
                logger.debug("Providing chain with new ticket")
                provideChain(this, request)
            } else {
                return@intercept call
            }
            // Second send of the copy. Only a renewed new-ticket request triggers another round; a
            // repeated chain request at this point goes back to the caller unchanged. For example:
            // chain requested, chain uploaded, ticket requested on the repeat, ticket fetched and
            // chain uploaded, then the third send is returned whatever its status, so the copy
            // goes out at most three times.
            val repeatCall = execute(subRequest)
            if (!repeatCall.response.headers.contains(EvriNorIdentityAuthentication.HEADER_REQUEST_NEW_TICKET)) {
                return@intercept repeatCall
            } else {
                logger.debug("New ticket requested")
                requestNewTicket(this, request)
                logger.debug("Providing chain with new ticket")
                provideChain(this, request)
                logger.debug("Executing original request")
                // The third attempt is returned without checking its headers.
                return@intercept execute(subRequest)

            }
        }

        // Runs at the Render phase; message is the body as it stands there, possibly still a
        // String or ByteArray or already content, hence the cases below, and context is the
        // builder that receives the headers.
        httpClient.requestPipeline.intercept(HttpRequestPipeline.Render) { message ->
            val sign = context.attributes.getOrNull(DONT_SIGN_ATTRIBUTE_KEY) ?: false
            if (!sign) {

                // Without a current device, the request continues with only this warning and no
                // identity headers.
                if (clientKeyManagement.provideCurrentDevice() == null) {
                    logger.warn("No current device in authentication plugin")
                }
                val timestamp = Clock.System.now()
                val timestampString = timestamp.toString()


                // Once a device exists, its key pair is required; the !! throws if it is missing.
                clientKeyManagement.provideCurrentDevice()?.let { currentDevice ->
                    val keypair = clientKeyManagement.provideDeviceKeyPair()!!

                    // The rendered body is signed together with the timestamp
                    val signature = when (message) {
                        is String -> {
                            // The signed text is the body, a "|" and the ISO-8601 timestamp
                            // string, so a String body {"a":1} signs {"a":1}|<timestamp>.
                            CryptoSignature.detachedSign("$message|$timestampString", keypair.secretKey)
                        }
                        is ByteArray -> {
                            // Raw bytes are decoded as UTF-8 before signing.
                            CryptoSignature.detachedSign("${message.decodeToString()}|$timestampString", keypair.secretKey)
                        }
                        is TextContent -> {
                            CryptoSignature.detachedSign("${message.text}|$timestampString", keypair.secretKey)
                        }
                        is FormDataContent -> {
                            // Form data signs the toString form of its parameters, not a
                            // URL-encoded string.
                            CryptoSignature.detachedSign("${message.formData}|$timestampString", keypair.secretKey)
                        }
                        is EmptyContent -> {
                            // An empty body still gets a signature over "|" plus the timestamp.
                            CryptoSignature.detachedSign("|$timestampString", keypair.secretKey)
                        }
                        else -> {
                            // Any body type not listed above fails the request here instead of
                            // going out unsigned.
                            throw RuntimeException("Unhandled signing case in identity request signing $message")
                        }
                    }

                    // The timestamp header uses the same string as the signed text.
                    context.header(EvriNorIdentityAuthentication.HEADER_SIGNATURE_TIMESTAMP, timestampString)
                    context.header(EvriNorIdentityAuthentication.HEADER_SIGNATURE, signature.toBase64String())
                    // User id and version come from the current device, and the public key is the
                    // device key pair's public half, Base64-encoded.
                    context.header(EvriNorIdentityAuthentication.HEADER_USER_ID, currentDevice.userId.id)

                    context.header(EvriNorIdentityAuthentication.HEADER_USER_ID_VERSION, currentDevice.userId.version)
                    context.header(EvriNorIdentityAuthentication.HEADER_DEVICE_PUBLIC_KEY, keypair.publicKey.data.toBase64String())
                }
            }
        }
    }


}
