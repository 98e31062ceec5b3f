/*
 * Supplies tests with a RemoteStorageProvider for a single account whose token comes from the real
 * OAuth client. accountFromOAuthFlow runs the desktop flow through Oauth2ClientImpl with a browser
 * that allows access, blocks until the token arrives, and files it under the token's owner.
 * OneAccountProvider answers only getCurrentRecordForStorageController, with that record for any
 * id. Every other member calls error("unused"), which throws IllegalStateException, so a test
 * fails at once if a controller asks the provider for anything else.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.client.compose.util.oauth2.OAuth2ClientPlatformFlowHandler
import com.evrinor.common.client.components.platformDependentHttpClient
import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.common.oauth.Oauth2ClientImpl
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.stubs.standInBrowser
import kotlinx.coroutines.runBlocking

/**
 * The account of user at the provider of type, with a token from the desktop OAuth flow, the
 * user allowing it on the provider stand-in's page.
 */
internal fun accountFromOAuthFlow(user: String, type: SupportedStorageProviderType): OneAccountProvider {
    val oauth = Oauth2ClientImpl(OAuth2ClientPlatformFlowHandler(standInBrowser("allow")), platformDependentHttpClient { })
    // Both !! calls throw for a provider type without OAuth settings. The parameters are built
    // with false.
    val token = runBlocking { oauth.requestToken(user, type.oauth2Configuration!!, type.oauth2Parameters!!(false)) }
    return OneAccountProvider(RemoteStorageProviderRecord(type, token.owner, token))
}

/**
 * The record of one account; nothing else of a provider is asked for.
 */
internal class OneAccountProvider(val record: RemoteStorageProviderRecord) : RemoteStorageProvider {
    /**
     * The id is ignored: every controller gets the same record.
     */
    override fun getCurrentRecordForStorageController(storageControllerId: StorageControllerId) = record
    override fun addStorageController(storageControllerId: StorageControllerId, credentials: RemoteStorageProviderRecord) = error("unused")
    override fun updateStorageControllerCredentials(storageControllerId: StorageControllerId, credentials: AuthorizationAndRefreshToken) = error("unused")
    override fun updateStorageControllerName(storageControllerId: StorageControllerId, newName: String) = error("unused")
    override fun getAllControllers(): List<RemoteStorageController> = error("unused")
    override fun removeAccount(storageControllerId: StorageControllerId) = error("unused")
    override fun getCurrentRecordsHash(): HashedData = error("unused")
    override fun updateCurrentRecordsHash(hash: HashedData) = error("unused")
    override fun reset() = error("unused")
    override fun getAllStorageControllers(): Set<StorageController> = error("unused")
    override fun listStorageIds(): Set<String> = error("unused")
    override fun getStorageController(storageControllerId: String): StorageController? = error("unused")
}
