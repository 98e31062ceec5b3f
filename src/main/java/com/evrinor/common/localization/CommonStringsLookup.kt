package com.evrinor.common.localization

// Resolves the strings module for the current global locale
object CommonStringsLookup : () -> EvriNorStrings.CommonStrings {
    /**
     * Both !! throw if CommonStrings or the current locale has no entry.
     */
    override fun invoke(): EvriNorStrings.CommonStrings {
        return strings.value.localizationMap[EvriNorStrings.CommonStrings::class]!![globalLocale.value]!! as EvriNorStrings.CommonStrings
    }
}
