package com.evrinor.common.oauth

/**
 * Where an OAuth 2.0 provider authorizes a user and hands out tokens.
 */
data class OAuth2ProviderConfiguration(
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
) {
    companion object {
        val google = OAuth2ProviderConfiguration(
            "https://accounts.google.com/o/oauth2/v2/auth",
            "https://oauth2.googleapis.com/token"
        )
        val microsoft = OAuth2ProviderConfiguration(
            "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
            "https://login.microsoftonline.com/common/oauth2/v2.0/token"
        )
        val dropbox = OAuth2ProviderConfiguration(
            "https://www.dropbox.com/oauth2/authorize",
            "https://api.dropboxapi.com/oauth2/token"
        )
    }
}
