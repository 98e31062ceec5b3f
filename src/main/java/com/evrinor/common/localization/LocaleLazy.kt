/*
 * Delegates a read-only property to definitions the initializer builds lazily on first read and
 * builds again on any read that finds globalLocale differs from the last locale seen.
 */
package com.evrinor.common.localization

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.atomicfu.atomic

/**
 * Lazily created localization definitions that are created again
 * whenever the global locale has changed since the last access.
 */
class LocaleLazy<T : LocalizationDefinitions>(val initializer: () -> T) : ReadOnlyProperty<Any?, T> {
    private val lazyValue by lazy {
        initializer()
    }

    private val updatedValue = atomic<T?>(null)
    private val currentLocale = atomic(globalLocale.value)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val requestedLocale = globalLocale.value
        if (currentLocale.value != requestedLocale) {
            println("Old Locale ${currentLocale.value}")
            updatedValue.value = initializer()
            println("New locale ${globalLocale.value}")
            currentLocale.getAndSet(requestedLocale)
        }
        // updatedValue stays null until the first locale change, so earlier reads return the lazy
        // value.
        return (updatedValue.value ?: lazyValue)
    }

}
