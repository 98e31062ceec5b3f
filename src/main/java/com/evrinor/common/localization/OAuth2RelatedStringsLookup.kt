package com.evrinor.common.localization

// Resolves the strings module for the current global locale
object OAuth2RelatedStringsLookup : () -> OAuth2RelatedStrings {
    /**
     * Both !! throw if OAuth2RelatedStrings or the current locale is missing.
     */
    override fun invoke(): OAuth2RelatedStrings {
        return strings.value.localizationMap[OAuth2RelatedStrings::class]!![globalLocale.value]!! as OAuth2RelatedStrings
    }
}
