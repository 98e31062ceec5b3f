package com.evrinor.common.localization

import com.evrinor.utils.locale.Locale
import kotlin.reflect.KClass

/**
 * Binds each strings class, per locale, to the object that implements it. A LocalizedStringProvider
 * takes in the bindings of every registry added to it.
 */
abstract class StringLocalizationRegistry {
    internal val definitions = mutableMapOf<KClass<*>, MutableMap<Locale, LocalizationDefinitions>>()

    fun <T : LocalizationDefinitions> register(locale: Locale, definitionsClass: KClass<T>, implementation: T) {
        definitions.getOrPut(definitionsClass) { mutableMapOf() }[locale] = implementation
    }
}
