package com.evrinor.common.oauth

import com.evrinor.common.model.AuthorizationAndRefreshToken
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.parameters
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The authorization-code flow with PKCE (RFC 7636), as a public client without a secret: the flow
 * handler shows the authorization page and brings back the code, which is exchanged at the token
 * endpoint; the provider's user-info endpoint then names the token's owner.
 */
class Oauth2ClientImpl(
    private val flowHandler: OAuth2FlowHandler,
    private val httpClient: HttpClient,
) : OAuth2Client {
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun requestToken(
        userId: String?,
        oauth2Configuration: OAuth2ProviderConfiguration,
        oauth2Parameters: OAuth2ProviderParameters,
        isTokenShareable: Boolean
    ): AuthorizationAndRefreshToken {
        val state = randomText()
        val codeVerifier = randomText()
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(codeVerifier.encodeToByteArray()))
        // The flow handler turns the redirect host into the address of its receiver.
        val url = URLBuilder(oauth2Configuration.authorizationEndpoint).apply {
            parameters.append("client_id", oauth2Parameters.clientId)
            parameters.append("response_type", "code")
            parameters.append("redirect_uri", REDIRECT_HOST)
            parameters.append("scope", oauth2Parameters.scopes)
            parameters.append("state", state)
            parameters.append("code_challenge", challenge)
            parameters.append("code_challenge_method", "S256")
            userId?.let { parameters.append("login_hint", it) }
            oauth2Parameters.additionalParameters.forEach { (name, value) -> parameters.append(name, value) }
        }.build()
        val codeOrToken = flowHandler.requestCodeAndHandleFlow(url, state, userId, oauth2Parameters.scopes, "", isTokenShareable, null)
            ?: throw IllegalStateException("The authorization was not granted")
        val response = tokenRequest(oauth2Configuration, parameters {
            append("grant_type", "authorization_code")
            append("code", codeOrToken.code)
            append("redirect_uri", "http://$REDIRECT_HOST:${codeOrToken.port}")
            append("client_id", oauth2Parameters.clientId)
            append("code_verifier", codeVerifier)
        })
        val missingScopes = missingScopes(oauth2Parameters.scopes, response)
        if (missingScopes.isNotEmpty()) {
            throw OAuth2Client.InvalidScopeException(missingScopes)
        }
        val userInfo = httpClient.request(oauth2Configuration.userInfoEndpoint) {
            method = oauth2Configuration.userInfoMethod
            bearerAuth(response.accessToken)
            expectSuccess = true
        }
        return AuthorizationAndRefreshToken(
            token = response.accessToken,
            refreshToken = response.refreshToken,
            expiresAt = Clock.System.now() + response.expiresIn.seconds,
            owner = json.decodeFromString(oauth2Configuration.userInfoSerializer, userInfo.bodyAsText()).username,
            scopes = response.scope ?: oauth2Parameters.scopes,
        )
    }

    /**
     * Keeps the old refresh token where the provider sends no new one.
     */
    override suspend fun refreshToken(
        token: AuthorizationAndRefreshToken,
        oauth2Configuration: OAuth2ProviderConfiguration,
        oauth2Parameters: OAuth2ProviderParameters
    ): AuthorizationAndRefreshToken {
        flowHandler.platformRefreshToken(token)?.let { return it }
        val response = tokenRequest(oauth2Configuration, parameters {
            append("grant_type", "refresh_token")
            append("refresh_token", token.refreshToken!!)
            append("client_id", oauth2Parameters.clientId)
        })
        return token.copy(
            token = response.accessToken,
            refreshToken = response.refreshToken ?: token.refreshToken,
            expiresAt = Clock.System.now() + response.expiresIn.seconds,
            scopes = response.scope ?: token.scopes,
        )
    }

    private suspend fun tokenRequest(configuration: OAuth2ProviderConfiguration, form: Parameters): TokenResponse {
        val response = httpClient.submitForm(configuration.tokenEndpoint, form) { expectSuccess = true }
        return json.decodeFromString(TokenResponse.serializer(), response.bodyAsText())
    }

    /**
     * The requested scopes the token response doesn't grant. Providers may name a scope in full
     * (Google grants "email" as ".../auth/userinfo.email", Microsoft "User.Read" as
     * "https://graph.microsoft.com/User.Read"), and offline access shows as the refresh token; a
     * response without a scope grants what was asked.
     */
    private fun missingScopes(requested: String, response: TokenResponse): List<String> {
        val granted = response.scope?.split(" ") ?: return emptyList()
        return requested.split(" ").filter { scope ->
            granted.none { it == scope || it.endsWith("/$scope") || it.endsWith(".$scope") } &&
                    !(scope == "offline_access" && response.refreshToken != null)
        }
    }

    private fun randomText(): String = base64Url(ByteArray(32).also { random.nextBytes(it) })

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    @Serializable
    private class TokenResponse(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String? = null,
        @SerialName("expires_in") val expiresIn: Long = 3600,
        val scope: String? = null,
    )

    companion object {
        /**
         * The redirect goes to this host, on the port of the flow handler's receiver.
         */
        const val REDIRECT_HOST = "127.0.0.1"
        private val random = SecureRandom()
    }
}
