package com.evrinor.identity.client.common.component

import com.evrinor.common.components.ClientKeyManagement
import io.ktor.client.HttpClientConfig
import io.ktor.util.AttributeKey
import kotlinx.serialization.json.Json
import org.kodein.di.DirectDIAware
import org.kodein.di.instance

val DONT_SIGN_ATTRIBUTE_KEY = AttributeKey<Boolean>("DontSign")

/**
 * Both dependencies are looked up in di once, when the plugin is installed, not on each request.
 */
internal fun HttpClientConfig<*>.installAuth(di: DirectDIAware) {
    install(IdentityAuthenticationClientPlugin.Plugin) {
        this.clientKeyManagement = di.instance<ClientKeyManagement>()
        this.json = di.instance<Json>()
    }

}
