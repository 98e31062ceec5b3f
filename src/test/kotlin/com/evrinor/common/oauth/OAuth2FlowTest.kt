package com.evrinor.common.oauth

import com.evrinor.common.client.components.ktorClientDI
import com.evrinor.common.client.compose.util.oauth2.OAuth2ClientPlatformFlowHandler
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.stubs.DropboxStandInServer
import com.evrinor.stubs.standInBrowser
import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The desktop flow against the Dropbox sign-in stand-in: the user decides on the authorization page
 * and the redirect reaches the localhost receiver.
 */
@Timeout(60)
class OAuth2FlowTest {
    private val dropbox = SupportedStorageProviderType.DROPBOX

    private fun flowHandler(decision: String) = OAuth2ClientPlatformFlowHandler(standInBrowser(decision))

    private val handlers = mutableListOf<OAuth2ClientPlatformFlowHandler>()

    private fun client(decision: String): OAuth2Client = DI {
        ktorClientDI()
        bind<OAuth2FlowHandler>() with singleton { flowHandler(decision).also { handlers += it } }
        oauth2Manager()
    }.direct.instance()

    private fun requestToken(client: OAuth2Client, user: String?) = runBlocking {
        // Dropbox has an OAuth2 configuration and parameters, so the !! hold; the parameters are
        // built with false.
        client.requestToken(user, dropbox.oauth2Configuration!!, dropbox.oauth2Parameters!!(false))
    }

    @AfterTest
    fun stopReceivers() {
        // Stops the receiver each handler last started, if any.
        handlers.forEach { it.lastServerRequested?.stopServer() }
    }

    @Test
    fun theCodeReceivedOnLocalhostIsExchangedForATokenOfTheSignedInUser() {
        val token = requestToken(client("allow"), "alice@example.com")
        assertEquals("alice@example.com", token.owner)
        assertEquals("alice@example.com", server.oauth.userOf(token.token))
        assertEquals(dropbox.oauth2Parameters!!(false).scopes, token.scopes)
    }

    @Test
    fun aRefreshGivesANewTokenUntilTheUserRevokesTheAccess() {
        val client = client("allow")
        val token = requestToken(client, null)
        val refreshed = runBlocking { client.refreshToken(token, dropbox.oauth2Configuration!!, dropbox.oauth2Parameters!!(false)) }
        assertNotEquals(token.token, refreshed.token)
        // A refresh changes the access token but keeps the refresh token.
        assertEquals(token.refreshToken, refreshed.refreshToken)
        assertEquals(token.owner, server.oauth.userOf(refreshed.token))

        server.oauth.revokeAccess(token.owner)
        val refused = assertFailsWith<ClientRequestException> {
            runBlocking { client.refreshToken(token, dropbox.oauth2Configuration!!, dropbox.oauth2Parameters!!(false)) }
        }
        assertEquals(HttpStatusCode.BadRequest, refused.response.status)
    }

    @Test
    fun aDenialIsReported() {
        // A denial fails the request with IllegalStateException.
        assertFailsWith<IllegalStateException> { requestToken(client("deny"), "alice@example.com") }
    }

    companion object {
        val server = DropboxStandInServer()
    }
}
