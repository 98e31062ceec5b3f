package com.evrinor.common.oauth

/**
 * What an application asks a provider for: its client id, the scopes (space separated, as the
 * flow handler passes them on) and the extra authorization parameters the provider needs.
 */
data class OAuth2ProviderParameters(
    val clientId: String,
    val scopes: String,
    val additionalParameters: Map<String, String> = emptyMap(),
)
