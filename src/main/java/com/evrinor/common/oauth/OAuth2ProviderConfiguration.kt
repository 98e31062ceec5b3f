/*
 * Provides ready configurations for Google, Microsoft and Dropbox that the OAuth 2.0 client uses
 * to reach each provider.
 */
package com.evrinor.common.oauth

import com.evrinor.common.oauth.userinfo.DropboxUserInfo
import com.evrinor.common.oauth.userinfo.GoogleUserInfo
import com.evrinor.common.oauth.userinfo.MicrosoftUserInfo
import com.evrinor.common.oauth.userinfo.UserInfo
import io.ktor.http.HttpMethod
import kotlinx.serialization.DeserializationStrategy
import localConfig.LocalConfig

/**
 * Where an OAuth 2.0 provider authorizes a user and hands out tokens, and where (by which method,
 * in which form) it tells whom a token belongs to. The providers' addresses are settings that
 * default to the real ones.
 */
data class OAuth2ProviderConfiguration(
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val userInfoEndpoint: String,
    val userInfoMethod: HttpMethod,
    val userInfoSerializer: DeserializationStrategy<UserInfo>,
) {
    companion object {
        /**
         * A setting present in LocalConfig wins over the default, even an empty one, since only
         * null falls back. It is read once, when the companion is initialized, so later changes of
         * a setting do not reach these presets.
         */
        private fun address(setting: String, default: String) = LocalConfig.setting(setting) ?: default

        /**
         * For the user-info endpoint the setting replaces only the API host and the path is
         * appended: a googleApiAddress of X gives X/oauth2/v2/userinfo.
         */
        val google = OAuth2ProviderConfiguration(
            address("googleAuthorizeAddress", "https://accounts.google.com/o/oauth2/v2/auth"),
            address("googleTokenAddress", "https://oauth2.googleapis.com/token"),
            address("googleApiAddress", "https://www.googleapis.com") + "/oauth2/v2/userinfo",
            HttpMethod.Get,
            GoogleUserInfo.serializer()
        )
        val microsoft = OAuth2ProviderConfiguration(
            address("microsoftAuthorizeAddress", "https://login.microsoftonline.com/common/oauth2/v2.0/authorize"),
            address("microsoftTokenAddress", "https://login.microsoftonline.com/common/oauth2/v2.0/token"),
            address("microsoftApiAddress", "https://graph.microsoft.com") + "/v1.0/me",
            HttpMethod.Get,
            MicrosoftUserInfo.serializer()
        )
        /**
         * Dropbox's account call is a POST, while the other two providers use GET.
         */
        val dropbox = OAuth2ProviderConfiguration(
            address("dropboxAuthorizeAddress", "https://www.dropbox.com/oauth2/authorize"),
            address("dropboxTokenAddress", "https://api.dropboxapi.com/oauth2/token"),
            address("dropboxApiAddress", "https://api.dropboxapi.com") + "/2/users/get_current_account",
            HttpMethod.Post,
            DropboxUserInfo.serializer()
        )
    }
}
