package com.evrinor.common.localization

// Resolves the strings module for the current global locale
object EvriNorDrawablesStringsLookup : () -> EvriNorDrawablesStrings {
    /**
     * Both !! throw when this class or the current locale is missing.
     */
    override fun invoke(): EvriNorDrawablesStrings {
        return strings.value.localizationMap[EvriNorDrawablesStrings::class]!![globalLocale.value]!! as EvriNorDrawablesStrings

     }
}
