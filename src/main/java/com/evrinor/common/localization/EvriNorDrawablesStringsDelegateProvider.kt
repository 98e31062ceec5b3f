package com.evrinor.common.localization

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

/**
 * Each delegated property gets its own LocaleLazy, which is backed by
 * EvriNorDrawablesStringsLookup.
 */
object EvriNorDrawablesStringsDelegateProvider : PropertyDelegateProvider<Any?, LocaleLazy<EvriNorDrawablesStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<EvriNorDrawablesStrings> {
        return LocaleLazy(EvriNorDrawablesStringsLookup)

     }
}
