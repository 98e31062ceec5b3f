/*
 * Registers each Memento navigation token class as a polymorphic subtype of NavigationToken, so
 * kotlinx.serialization can encode and decode them through the base type.
 */
package com.evrinor.memento.client.compose

import com.evrinor.common.client.ui.NavigationToken
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

val mementoUiNavigationTokenSerializersModule = SerializersModule {
    // A NavigationToken subclass left out of this block has no registered serializer, and
    // serializing it through the base type throws at runtime.
    polymorphic(NavigationToken::class) {
        subclass(SplashScreenNavigationToken::class, SplashScreenNavigationToken.serializer())

        subclass(MementoWelcomeScreenNavigationToken::class, MementoWelcomeScreenNavigationToken.serializer())

        subclass(AdderAddDeviceScreenToken::class, AdderAddDeviceScreenToken.serializer())

        subclass(AdderAddDeviceScreenInSettingsToken::class, AdderAddDeviceScreenInSettingsToken.serializer())

        subclass(FileBrowserScreenToken::class, FileBrowserScreenToken.serializer())

        subclass(MementoSettingsScreenToken::class, MementoSettingsScreenToken.serializer())


    }
}
