package com.evrinor.common.oauth

import com.evrinor.common.model.AuthorizationAndRefreshToken

/**
 * Gets and refreshes a user's OAuth 2.0 tokens at a provider. The token's owner is the provider's
 * name for the user who signed in (for example an e-mail address).
 */
interface OAuth2Client {
    /**
     * Runs the authorization flow for userId (a hint to the provider; null lets the user choose) and
     * exchanges its code for a token. Throws InvalidScopeException when the user granted less than
     * the parameters ask for.
     */
    suspend fun requestToken(
        userId: String?,
        oauth2Configuration: OAuth2ProviderConfiguration,
        oauth2Parameters: OAuth2ProviderParameters,
        isTokenShareable: Boolean = false,
    ): AuthorizationAndRefreshToken

    /**
     * A new access token for the refresh token of token; the provider's refusal surfaces as the
     * ClientRequestException of its answer.
     */
    suspend fun refreshToken(
        token: AuthorizationAndRefreshToken,
        oauth2Configuration: OAuth2ProviderConfiguration,
        oauth2Parameters: OAuth2ProviderParameters,
    ): AuthorizationAndRefreshToken

    class InvalidScopeException(val missingScopes: List<String>) : Exception("Scopes not granted: ${missingScopes.joinToString(" ")}")
}
