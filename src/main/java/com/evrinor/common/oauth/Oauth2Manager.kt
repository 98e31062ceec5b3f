/*
 * Registers a Kodein singleton that builds the OAuth2 client from the injected flow handler and
 * HTTP client.
 */
package com.evrinor.common.oauth

import io.ktor.client.HttpClient
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

fun DI.MainBuilder.oauth2Manager() {
    bindSingleton<OAuth2Client> {
        val foh = instance<OAuth2FlowHandler>()
        val httpClient = instance<HttpClient>()

        Oauth2ClientImpl(foh, httpClient)

    }

}
