package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.oauth.OAuth2ProviderParameters
import localConfig.LocalConfig

/**
 * OAuth parameters of the storage providers. The client ids are settings (googleClientId,
 * microsoftClientId, dropboxClientId). Every token is requested for offline use, so it can be
 * refreshed; whether it may be shared with the user's other devices is passed to the flow handler
 * itself, and the same parameters serve both cases.
 */
object MementoStorageOauthParameters {
    @Suppress("UNUSED_PARAMETER")
    fun google(tokenShareable: Boolean) = OAuth2ProviderParameters(
        clientId = LocalConfig.setting("googleClientId") ?: "",
        scopes = "openid email https://www.googleapis.com/auth/drive",
        additionalParameters = mapOf("access_type" to "offline", "prompt" to "consent")
    )

    @Suppress("UNUSED_PARAMETER")
    fun microsoft(tokenShareable: Boolean) = OAuth2ProviderParameters(
        clientId = LocalConfig.setting("microsoftClientId") ?: "",
        scopes = "offline_access User.Read Files.ReadWrite.All"
    )

    @Suppress("UNUSED_PARAMETER")
    fun dropbox(tokenShareable: Boolean) = OAuth2ProviderParameters(
        clientId = LocalConfig.setting("dropboxClientId") ?: "",
        scopes = "account_info.read files.metadata.read files.metadata.write files.content.read files.content.write",
        additionalParameters = mapOf("token_access_type" to "offline")
    )
}
