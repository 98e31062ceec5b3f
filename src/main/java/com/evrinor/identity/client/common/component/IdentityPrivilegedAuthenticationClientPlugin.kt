/*
 * Signs requests with a fixed privileged key pair, and answers identity-chain requests by
 * uploading a fixed ServerIdentityChainWithPermissions. installPrivilegedAuth passes the key pair,
 * chain and Json to the companion, which builds the plugin; install then calls handle. handle adds
 * a Render interceptor that signs every body with a timestamp, and an HttpSend interceptor that
 * uploads the chain and resends once when a response asks for it. Unlike the device-based plugin,
 * it has no opt-out attribute and no ticket handling, and its inputs are fixed at installation.
 */
package com.evrinor.identity.client.common.component

import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.identity.common.components.EvriNorIdentityAuthentication
import com.evrinor.identity.common.components.EvriNorIdentityPrivilegedAuthentication
import com.evrinor.identity.common.endpoints.IdentityServerEndpoints
import com.evrinor.utils.conversion.toBase64String
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.logging.simpleClassNameOrDefault
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.Sender
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.formUrlEncode
import io.ktor.http.path
import io.ktor.util.AttributeKey
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * All three values are required; prepare rejects missing ones when the client is built.
 */
internal fun HttpClientConfig<*>.installPrivilegedAuth(authJson: Json, signatureKeyPair: SignatureKeyPair, chainWithPermissions: ServerIdentityChainWithPermissions) {
    install(IdentityPrivilegedAuthenticationClientPlugin.Plugin) {
        this.signatureKeyPair = signatureKeyPair
        this.chainWithPermissions = chainWithPermissions
        this.json = authJson
    }
}

class IdentityPrivilegedAuthenticationClientPlugin (
    val signatureKeyPair: SignatureKeyPair,
    val chainWithPermissions: ServerIdentityChainWithPermissions,
    val json: Json
) : EvriNorIdentityAuthentication.ClientAuthentication {

    /**
     * Nullable so the install block can set fields in any order; prepare checks them.
     */
    data class IdentityRequestSigningConfiguration(
        var chainWithPermissions: ServerIdentityChainWithPermissions? = null,
        var signatureKeyPair: SignatureKeyPair? = null,
        var json: Json? = null,
    )


    companion object Plugin : HttpClientPlugin<IdentityRequestSigningConfiguration, IdentityPrivilegedAuthenticationClientPlugin> {
        override val key: AttributeKey<IdentityPrivilegedAuthenticationClientPlugin> =
            AttributeKey("IdentityRequestSigning")

        /**
         * A missing chain or key pair raises a RuntimeException naming it; a missing json fails
         * through !! with a NullPointerException.
         */
        override fun prepare(block: IdentityRequestSigningConfiguration.() -> Unit): IdentityPrivilegedAuthenticationClientPlugin {
            val config = IdentityRequestSigningConfiguration().apply(block)
            return IdentityPrivilegedAuthenticationClientPlugin(chainWithPermissions = config.chainWithPermissions ?: throw RuntimeException("Chain with permission is required for identity request signing"), signatureKeyPair = config.signatureKeyPair ?: throw RuntimeException("Secret key is required for identity request signing"), json = config.json!!)
        }


        override fun install(plugin: IdentityPrivilegedAuthenticationClientPlugin, scope: HttpClient) {
            plugin.handle(scope)
        }
    }

    val logger: Logger = LoggerFactory.createLogger(
        IdentityPrivilegedAuthenticationClientPlugin::class.simpleClassNameOrDefault("IdentityRequestSigningDefault")
    )

    /**
     * Copies the request into a new builder for resending, and links the copy's job to the
     * original's, completing it normally or with the original's failure cause. Unlike the device
     * plugin, it launches no waiting coroutine.
     */
    private fun prepareSubRequest(request: HttpRequestBuilder): HttpRequestBuilder {
        val subRequest = HttpRequestBuilder().takeFrom(request)

        val subRequestJob = subRequest.executionContext as CompletableJob


        request.executionContext.invokeOnCompletion { cause ->
            cause?.let {
                subRequestJob.completeExceptionally(cause)
            } ?: subRequestJob.complete()
        }

        return subRequest
    }

    /**
     * Posts the configured chain as JSON to the privileged identity-chain endpoint on the
     * triggering request's host, port and protocol. Any status other than OK throws
     * InvalidIdentityChain, which propagates out of the intercepted call.
     */
    private suspend fun provideChain(sender: Sender, request: HttpRequestBuilder) {

        val supplyIdentityChainRequestBuilder = HttpRequestBuilder()
        supplyIdentityChainRequestBuilder.url {
            host = request.url.host
            port = request.url.port
            protocol = request.url.protocol

            path(
                IdentityServerEndpoints.IdentityChainAndAdminEndpoints.providePrivilegedIdentityChain.complete
            )
        }
        supplyIdentityChainRequestBuilder.method = HttpMethod.Post
        supplyIdentityChainRequestBuilder.setBody(
            TextContent(
                json.encodeToString(
                    ServerIdentityChainWithPermissions.serializer(),
                    chainWithPermissions
                ),
                ContentType.Application.Json
            )
        )

        val identityProvisionCall = sender.execute(supplyIdentityChainRequestBuilder)
        if (identityProvisionCall.response.status != HttpStatusCode.OK) {
            logger.error("Providing identity chain failed")
            //TODO do better than throwing
            throw InvalidIdentityChain()
        }
    }

    /**
     * Registers both interceptors; it is called from install, once per client.
     */
    fun handle(httpClient: HttpClient) {
        httpClient.plugin(HttpSend).intercept { request ->
            val subRequest = prepareSubRequest(request)
            // The copy keeps the headers already set at Render, so the resend below carries the
            // same signature and timestamp.
            val call = execute(subRequest)

            // Only the privileged chain-request header triggers recovery; any other response,
            // failed or not, is returned unchanged.
            if (!call.response.headers.contains(EvriNorIdentityPrivilegedAuthentication.HEADER_REQUEST_IDENTITY_CHAIN)) {
                return@intercept call
            }

            logger.debug("Identity chain requested")

            provideChain(this, request)

            logger.debug("Repeating request after chain was stored.")
            // Exactly one retry: this second response is returned even if it asks for the chain
            // again.
            execute(subRequest)
        }

        // Every request passes through here, since no attribute skips it; payload is the body as
        // it stands at Render.
        httpClient.requestPipeline.intercept(HttpRequestPipeline.Render) { payload ->
            //Protocol is: sign(payload + "|" + timestamp)
            val now = Clock.System.now()
            val nowString = now.toString()

            // The signed text is the body, a "|" and the timestamp; a body {"a":1} signs
            // {"a":1}|<timestamp>. Bytes are decoded as UTF-8, form data uses its URL-encoded form, and
            // an empty body signs just "|<timestamp>".
            val signedPayload = when (payload) {
                is String -> {
                    CryptoSignature.detachedSign(
                        "$payload|$nowString",
                        signatureKeyPair.secretKey
                    )
                }

                is ByteArray -> {
                    CryptoSignature.detachedSign(
                        "${payload.decodeToString()}|$nowString",
                        signatureKeyPair.secretKey
                    )
                }

                is TextContent -> {
                    CryptoSignature.detachedSign(
                        "${payload.text}|$nowString",
                        signatureKeyPair.secretKey
                    )
                }

                is FormDataContent -> {
                    CryptoSignature.detachedSign(
                        "${payload.formData.formUrlEncode()}|$nowString",
                        signatureKeyPair.secretKey
                    )
                }

                is EmptyContent -> {
                    CryptoSignature.detachedSign(
                        "|$nowString",
                        signatureKeyPair.secretKey
                    )
                }

                else -> {
                    // Any other body type fails the request instead of going out unsigned.
                    throw RuntimeException("Unhandled signing case in identity request signing $payload")
                }
            }

            // now.toString() gives the same string as nowString, so the header matches the signed
            // text.
            context.header(EvriNorIdentityPrivilegedAuthentication.HEADER_SIGNATURE_TIMESTAMP, now.toString())

            context.header(
                EvriNorIdentityPrivilegedAuthentication.HEADER_SIGNATURE,
                signedPayload.toBase64String()
            )

            // The version header is always the constant 1 for privileged requests.
            context.header(
                EvriNorIdentityPrivilegedAuthentication.HEADER_PRIVILEGED_USER_ID_VERSION,
                1
            )

            // The Base64 public half of the configured key pair, sent with every request.
            context.header(
                EvriNorIdentityPrivilegedAuthentication.HEADER_PRIVILEGED_USER_PUBLIC_KEY,
                signatureKeyPair.publicKey.data.toBase64String()
            )


        }
    }


}
