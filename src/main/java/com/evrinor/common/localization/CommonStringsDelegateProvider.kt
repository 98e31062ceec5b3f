/*
 * Gives each delegated property a LocaleLazy built on CommonStringsLookup, which fetches
 * EvriNorStrings.CommonStrings for the global locale.
 */
package com.evrinor.common.localization

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

object CommonStringsDelegateProvider : PropertyDelegateProvider<Any?, LocaleLazy<EvriNorStrings.CommonStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<EvriNorStrings.CommonStrings> {
        return LocaleLazy(CommonStringsLookup)
    }
}
