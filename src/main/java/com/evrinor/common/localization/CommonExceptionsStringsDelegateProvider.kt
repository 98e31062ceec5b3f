/*
 * Gives each delegated property a LocaleLazy built on CommonExceptionsStringsLookup. Note that
 * CommonExceptionsStrings is a different type from CommonExceptionStrings.
 */
package com.evrinor.common.localization

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

object CommonExceptionsStringsDelegateProvider : PropertyDelegateProvider<Any?, LocaleLazy<CommonExceptionsStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<CommonExceptionsStrings> {
        return LocaleLazy(CommonExceptionsStringsLookup)
    }
}
