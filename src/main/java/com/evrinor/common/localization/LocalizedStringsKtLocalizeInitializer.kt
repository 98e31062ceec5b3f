package com.evrinor.common.localization

/**
 * Looks up the definitions registered for the current global locale.
 */
public object LocalizedStringsKtLocalizeInitializer : () -> LocalizationDefinitions {
    /**
     * Throws NullPointerException when no definitions exist for the current global locale.
     */
    override fun invoke(): LocalizationDefinitions =
        strings.value.localizationMap[LocalizationDefinitions::class]!![globalLocale.value]!! as LocalizationDefinitions
}
