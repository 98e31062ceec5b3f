package com.evrinor.common.client.compose.util.oauth2

import com.evrinor.common.CouldntBindPort
import com.evrinor.common.InvalidResponseFromOAuthServer
import com.evrinor.common.SimpleLocalhostTokenReceiverServerJavalin
import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.common.oauth.CodeOrToken
import com.evrinor.common.oauth.OAuth2FlowHandler

import io.ktor.http.URLBuilder
import io.ktor.http.Url

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.sync.Mutex

/**
 * Shows a page: in the system browser where the desktop supports one, else it prints the address
 * to open by hand.
 */
fun openInBrowser(uri: URI) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(uri)
    } else {
        println("Open $uri in a browser")
    }
}

/**
 * openBrowser shows the authorization page, by default with openInBrowser.
 */
class OAuth2ClientPlatformFlowHandler(
    private val openBrowser: (URI) -> Unit = ::openInBrowser,
): OAuth2FlowHandler {
    var lastServerRequested: SimpleLocalhostTokenReceiverServerJavalin? = null

    /**
     * Sets up a server on the user's computer and opens a web browser to the OAuth URL
     */
    override suspend fun requestCodeAndHandleFlow(
        url: Url,
        expectedState: String,
        username: String?,
        scopes: String,
        androidAccountType: String,
        isTokenShareable: Boolean,
        customPort: UInt?
    ): CodeOrToken? {
        println("Preparing platform redirect")
        var code: String? = null
        var port:Int? = null
        // Created locked so the later lock() suspends until a callback calls unlock(); each
        // callback must unlock only once, because unlocking an unlocked Mutex throws.
        val lock = Mutex(true) //Lock is initially locked
        // Only one receiver server is kept, and the previous one is stopped before a new one
        // listens.
        if(lastServerRequested != null) {
            println("Stopping previous server if necessary")
            lastServerRequested!!.stopServer() //stop Server
            lastServerRequested = null
        }
        val server = SimpleLocalhostTokenReceiverServerJavalin(
            expectedState = expectedState,
            customPort,
            tokenReceivedCallback = {
                codeResponse: String, portResponse: Int ->
                println("Code $codeResponse $portResponse")
                code = codeResponse
                port = portResponse
                lock.unlock()
            },
            startErrorCallback = {
                when(it) {
                    is CouldntBindPort -> {
                        println("Couldn't bind port")
                    }
                    is InvalidResponseFromOAuthServer -> {
                        println("Invalid response from OAuth server")
                    }
                }
                lock.unlock()
            }
        )
        lastServerRequested = server
        // listen() returns the bound port, which is used below to build the redirect.
        val assignedPort = server.listen()
        println("Port $assignedPort")



        println("Oauth request url $url")

        val newUrlBuilder = URLBuilder(url)
        val currentRedirect = newUrlBuilder.parameters["redirect_uri"]
        newUrlBuilder.parameters["redirect_uri"] = "http://$currentRedirect:${assignedPort}"
        val newUrl = newUrlBuilder.buildString()
        // The browser opens only after the server listens, so the redirect has a receiver.
        openBrowser(URI(newUrl))
        // This will suspend until code is acquired in tokenReceivedCallback via lock.unlock(),
        // or error in startErrorCallback gets called, which leaves no code and returns null
        lock.lock()
        return code?.let {
            CodeOrToken(
                it,
                port!!
            )
        }
    }

    /**
     * Always null, because this JVM handler offers no platform refresh.
     */
    override suspend fun platformRefreshToken(oldToken: AuthorizationAndRefreshToken): AuthorizationAndRefreshToken? {
        return null
    }
}
