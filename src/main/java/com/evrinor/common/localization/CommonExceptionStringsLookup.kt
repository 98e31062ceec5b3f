package com.evrinor.common.localization

// Resolves the strings module for the current global locale
object CommonExceptionStringsLookup : () -> CommonExceptionStrings {
    /**
     * Keyed by CommonExceptionStrings, not CommonExceptionsStrings, and throws if missing.
     */
    override fun invoke(): CommonExceptionStrings {
        return strings.value.localizationMap[CommonExceptionStrings::class]!![globalLocale.value]!! as CommonExceptionStrings
    }
}
