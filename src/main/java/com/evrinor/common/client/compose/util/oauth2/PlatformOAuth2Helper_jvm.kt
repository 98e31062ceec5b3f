/*
 * Binds the JVM OAuth2 flow handler into a Kodein container.
 */
package com.evrinor.common.client.compose.util.oauth2

import com.evrinor.common.oauth.OAuth2FlowHandler

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

fun DI.MainBuilder.platformOAuth2ManagerJvm() {
    //Jvm
    bind<OAuth2FlowHandler> {
        // The shared instance keeps the last localhost server across requests.
        singleton {
            OAuth2ClientPlatformFlowHandler()
        }
    }
}
