/*
 * Gives each delegated property a LocaleLazy built on OAuth2RelatedStringsLookup, which fetches
 * OAuth2RelatedStrings for the global locale.
 */
package com.evrinor.common.localization

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

object OAuth2RelatedStringsDelegateProvider : PropertyDelegateProvider<Any?, LocaleLazy<OAuth2RelatedStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<OAuth2RelatedStrings> {
        return LocaleLazy(OAuth2RelatedStringsLookup)
    }
}
