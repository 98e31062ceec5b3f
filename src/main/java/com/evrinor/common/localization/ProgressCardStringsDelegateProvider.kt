/*
 * Gives each delegated property a LocaleLazy built on ProgressCardStringsLookup, which fetches
 * ProgressCardStrings for the global locale.
 */
package com.evrinor.common.localization

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

object ProgressCardStringsDelegateProvider : PropertyDelegateProvider<Any?, LocaleLazy<ProgressCardStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<ProgressCardStrings> {
        return LocaleLazy(ProgressCardStringsLookup)
    }
}
