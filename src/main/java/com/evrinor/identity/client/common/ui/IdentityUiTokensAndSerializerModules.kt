/*
 * Registers the three identity token objects under NavigationToken, so a serializer built with
 * this module can handle them through the base type.
 */
package com.evrinor.identity.client.common.ui

import com.evrinor.common.client.ui.NavigationToken
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

val identityUiNavigationTokenSerializersModule = SerializersModule {
    polymorphic(baseClass = NavigationToken::class) {
        // Unregistered NavigationToken subclasses fail polymorphic serialization, so each new
        // token needs a line here.
        subclass(serializer = RegisterScreenNavigationToken.serializer())
        subclass(serializer = CodeEntryScreenNavigationToken.serializer())
        subclass(serializer = LinkScreenNavigationToken.serializer())
    }
}
