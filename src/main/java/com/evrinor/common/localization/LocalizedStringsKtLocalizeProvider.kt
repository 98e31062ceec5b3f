/*
 * Hands each delegated property its own LocaleLazy, which builds definitions by looking up the
 * current global locale's registered entry.
 */
package com.evrinor.common.localization

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

public object LocalizedStringsKtLocalizeProvider : PropertyDelegateProvider<Any?, LocaleLazy<LocalizationDefinitions>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): LocaleLazy<LocalizationDefinitions> =
        LocaleLazy(LocalizedStringsKtLocalizeInitializer)
}
