// Stand-in for the sign-in of an OAuth 2.0 provider (Dropbox's, Google's, Microsoft's): the
// authorization page, which sends the browser back to the app's redirect address with a code (or,
// when the user denies, with error=access_denied), and the token endpoint, which exchanges a code
// (checking the redirect address and the PKCE verifier) or a refresh token for an access token.
// The signed-in user is the login_hint, or defaultUser. The API stand-ins of the providers ask it
// whose an access token is. install() adds its two routes to a Javalin app.
package com.evrinor.stubs.oauth

import io.javalin.Javalin
import io.javalin.http.Context
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OAuthProviderStandIn(
    private val clientId: String,
    private val defaultUser: String = "stand-in.user@example.com",
    private val tokenLifetimeSeconds: Long = 14400,
) {
    private class Grant(val user: String, val scope: String, val redirectUri: String = "", val codeChallenge: String? = null)
    private class AccessToken(val user: String, val expiresAt: Instant)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, AccessToken>()

    fun install(app: Javalin, authorizePath: String, tokenPath: String) {
        app.get(authorizePath) { authorize(it) }
        app.post(tokenPath) { token(it) }
    }

    /**
     * The user of a live access token; null for one never issued, revoked or expired.
     */
    fun userOf(accessToken: String): String? = accessTokens[accessToken]?.takeIf { it.expiresAt > Instant.now() }?.user

    /**
     * Lets an access token run out now, as one issued long ago.
     */
    fun expire(accessToken: String) {
        accessTokens.computeIfPresent(accessToken) { _, token -> AccessToken(token.user, Instant.now()) }
    }

    fun isExpired(accessToken: String): Boolean = accessTokens[accessToken]?.let { it.expiresAt <= Instant.now() } ?: false

    /**
     * What the user does by taking back the app's access: every token of the user stops working.
     */
    fun revokeAccess(user: String) {
        accessTokens.values.removeIf { it.user == user }
        refreshTokens.values.removeIf { it.user == user }
    }

    /**
     * Without a decision the page asks the user; a decision redirects to the app.
     */
    private fun authorize(context: Context) {
        val redirectUri = context.queryParam("redirect_uri")
        if (context.queryParam("client_id") != clientId || redirectUri == null) {
            context.status(400).result("Unknown client or no redirect_uri")
            return
        }
        val state = URLEncoder.encode(context.queryParam("state").orEmpty(), Charsets.UTF_8)
        val user = context.queryParam("login_hint") ?: defaultUser
        when (context.queryParam("decision")) {
            null -> context.html(
                "<p>Let the app use the account $user (${context.queryParam("scope").orEmpty()})?</p>" +
                        "<a href=\"${context.fullUrl()}&decision=allow\">Allow</a> <a href=\"${context.fullUrl()}&decision=deny\">Deny</a>"
            )
            "allow" -> {
                val code = UUID.randomUUID().toString()
                codes[code] = Grant(user, context.queryParam("scope").orEmpty(), redirectUri, context.queryParam("code_challenge"))
                context.redirect("$redirectUri?code=$code&state=$state")
            }
            else -> context.redirect("$redirectUri?error=access_denied&state=$state")
        }
    }

    private fun token(context: Context) {
        val code = context.formParam("code")
        val grant = when (context.formParam("grant_type")) {
            "authorization_code" -> code?.let { codes.remove(it) }?.takeIf {
                it.redirectUri == context.formParam("redirect_uri") && verifierMatches(it.codeChallenge, context.formParam("code_verifier"))
            }
            "refresh_token" -> context.formParam("refresh_token")?.let { refreshTokens[it] }
            else -> null
        }
        context.contentType("application/json")
        if (grant == null || context.formParam("client_id") != clientId) {
            context.status(400).result("""{"error": "invalid_grant", "error_description": "The grant is unknown, used or revoked"}""")
            return
        }
        val accessToken = UUID.randomUUID().toString()
        accessTokens[accessToken] = AccessToken(grant.user, Instant.now().plusSeconds(tokenLifetimeSeconds))
        context.result(buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "bearer")
            put("expires_in", tokenLifetimeSeconds)
            put("scope", grant.scope)
            // A refresh token comes with the code's exchange; refreshing keeps it.
            if (code != null) put("refresh_token", UUID.randomUUID().toString().also { refreshTokens[it] = grant })
        }.toString())
    }

    private fun verifierMatches(challenge: String?, verifier: String?): Boolean =
        challenge == null || verifier != null &&
                Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.encodeToByteArray())) == challenge
}
