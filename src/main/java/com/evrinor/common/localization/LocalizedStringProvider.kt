package com.evrinor.common.localization

import com.evrinor.utils.locale.Locale
import kotlin.reflect.KClass

/**
 * All strings of the registries added, by strings class and then by locale. A later registry with
 * the same class and locale replaces the earlier binding.
 */
open class LocalizedStringProvider {
    private val definitions = mutableMapOf<KClass<*>, MutableMap<Locale, LocalizationDefinitions>>()

    val localizationMap: Map<KClass<*>, Map<Locale, LocalizationDefinitions>>
        get() = definitions

    fun addRegistry(registry: StringLocalizationRegistry) {
        registry.definitions.forEach { (definitionsClass, implementations) ->
            definitions.getOrPut(definitionsClass) { mutableMapOf() }.putAll(implementations)
        }
    }
}
