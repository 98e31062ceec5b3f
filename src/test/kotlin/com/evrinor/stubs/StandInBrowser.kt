package com.evrinor.stubs

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The user's browser on the authorization page of OAuthProviderStandIn: the user makes decision
 * ("allow" or "deny"), and the browser follows the redirect to the app's receiver.
 */
fun standInBrowser(decision: String): (URI) -> Unit = { uri ->
    HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        .send(HttpRequest.newBuilder(URI("$uri&decision=$decision")).build(), HttpResponse.BodyHandlers.discarding())
}
