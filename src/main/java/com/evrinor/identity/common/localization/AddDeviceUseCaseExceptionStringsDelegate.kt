/*
 * Provides the delegate for AddDeviceUseCaseExceptionStrings: each property declared with it gets
 * a new LocaleLazy that picks that type's entry for globalLocale from the shared strings map.
 */
package com.evrinor.identity.common.localization

import com.evrinor.common.localization.LocaleLazy
import com.evrinor.common.localization.globalLocale
import com.evrinor.common.localization.strings
import com.evrinor.identity.common.localization.add_device.AddDeviceUseCaseExceptionStrings

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

public object AddDeviceUseCaseExceptionStringsDelegate : PropertyDelegateProvider<Any?, LocaleLazy<AddDeviceUseCaseExceptionStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<AddDeviceUseCaseExceptionStrings> {
        // Throws NullPointerException if the class or the active locale has no entry in the map.
        return LocaleLazy<AddDeviceUseCaseExceptionStrings> {
            (strings.value.localizationMap[AddDeviceUseCaseExceptionStrings::class]!![globalLocale.value]!! as AddDeviceUseCaseExceptionStrings)
        }
    }
}
