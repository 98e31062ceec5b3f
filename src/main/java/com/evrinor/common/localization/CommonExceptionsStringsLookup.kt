package com.evrinor.common.localization

// Resolves the strings module for the current global locale
object CommonExceptionsStringsLookup : () -> CommonExceptionsStrings {
    /**
     * Both !! throw when this class or the current locale is missing.
     */
    override fun invoke(): CommonExceptionsStrings {
        return strings.value.localizationMap[CommonExceptionsStrings::class]!![globalLocale.value]!! as CommonExceptionsStrings
    }
}
