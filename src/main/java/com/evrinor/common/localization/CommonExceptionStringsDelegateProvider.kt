/*
 * Gives each delegated property a LocaleLazy built on CommonExceptionStringsLookup, which fetches
 * CommonExceptionStrings from localizationMap for the global locale.
 */
package com.evrinor.common.localization

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

object CommonExceptionStringsDelegateProvider : PropertyDelegateProvider<Any?, LocaleLazy<CommonExceptionStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<CommonExceptionStrings> {
        return LocaleLazy(CommonExceptionStringsLookup)

     }
}
