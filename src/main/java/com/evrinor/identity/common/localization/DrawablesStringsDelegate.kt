/*
 * Resolves IdentityDrawablesStrings for the current globalLocale through a LocaleLazy built for
 * each delegated property, reading the shared strings localization map.
 */
package com.evrinor.identity.common.localization

import com.evrinor.common.localization.LocaleLazy
import com.evrinor.common.localization.globalLocale
import com.evrinor.common.localization.strings

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

public object DrawablesStringsDelegate : PropertyDelegateProvider<Any?, LocaleLazy<IdentityDrawablesStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<IdentityDrawablesStrings> {
        // The map is keyed by class, then by locale; a missing key at either level throws
        // NullPointerException.
        return LocaleLazy<IdentityDrawablesStrings> {
            (strings.value.localizationMap[IdentityDrawablesStrings::class]!![globalLocale.value]!! as IdentityDrawablesStrings)
        }
    }
}
