package com.evrinor.common.oauth

import com.evrinor.common.model.AuthorizationAndRefreshToken
import io.ktor.http.Url

/**
 * The platform's part of an OAuth 2.0 flow: showing the user the provider's authorization page at
 * url and catching the redirect that carries the code.
 */
interface OAuth2FlowHandler {
    /**
     * The code of the redirect whose state is expectedState, or null when the user denied the
     * authorization or the flow failed.
     */
    suspend fun requestCodeAndHandleFlow(
        url: Url,
        expectedState: String,
        username: String?,
        scopes: String,
        androidAccountType: String,
        isTokenShareable: Boolean,
        customPort: UInt?
    ): CodeOrToken?

    /**
     * A token refreshed by the platform itself, or null when the platform leaves refreshing to the
     * token endpoint.
     */
    suspend fun platformRefreshToken(oldToken: AuthorizationAndRefreshToken): AuthorizationAndRefreshToken?
}
