/*
 * Enumerates the supported storage backends, each with a display name, an optional OAuth2 provider
 * configuration and an optional factory that builds OAuth2 parameters from a Boolean. Because both
 * OAuth2 fields are nullable, callers must check for null before starting any OAuth2 flow.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.oauth.OAuth2ProviderConfiguration
import com.evrinor.common.oauth.OAuth2ProviderParameters
import kotlinx.serialization.Serializable

@Serializable
enum class SupportedStorageProviderType(val presentableName: String, val oauth2Configuration: OAuth2ProviderConfiguration?, val oauth2Parameters: ((Boolean) -> OAuth2ProviderParameters)?) {

    GOOGLE_GDRIVE("Google Drive", OAuth2ProviderConfiguration.google, MementoStorageOauthParameters::google),
    MICROSOFT_ONEDRIVE("OneDrive", OAuth2ProviderConfiguration.microsoft, MementoStorageOauthParameters::microsoft),
    DROPBOX("Dropbox", OAuth2ProviderConfiguration.dropbox, MementoStorageOauthParameters::dropbox),
    /**
     * LOCAL and TEST pass null for both OAuth2 fields, so neither has an OAuth2 setup.
     */
    LOCAL("Local storage", null, null),
    TEST("Test", null, null)
}
