package com.evrinor.common.localization

// Resolves the strings module for the current global locale
object ProgressCardStringsLookup : () -> ProgressCardStrings {
    /**
     * Both !! throw when this class or the current locale is missing.
     */
    override fun invoke(): ProgressCardStrings {
        return strings.value.localizationMap[ProgressCardStrings::class]!![globalLocale.value]!! as ProgressCardStrings
    }
}
