/*
 * Checks that the common strings resolve through the registries given to initializeLocalization
 * and follow changes of globalLocale.
 */
package com.evrinor.common.localization

import com.evrinor.generated.localization.evrinor_common.EvrinorCommonLocalizationRegistry
import com.evrinor.utils.locale.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class LocalizationTest {
    /**
     * Overrides only ok, so a German lookup of ok can be told apart from the English one.
     */
    private object CommonStringsDeDe : EvriNorStrings.CommonStrings() {
        override val ok: String = "Einverstanden"
    }

    private object GermanRegistry : StringLocalizationRegistry() {
        init {
            register(Locale("de_DE"), EvriNorStrings.CommonStrings::class, CommonStringsDeDe)
        }
    }

    private fun provider(vararg registries: StringLocalizationRegistry) = object : LocalizedStringProvider() {
        init {
            registries.forEach { addRegistry(it) }
        }
    }

    @Test
    fun commonStringsResolveForTheRegisteredLocale() {
        initializeLocalization(provider(EvrinorCommonLocalizationRegistry), Locale("en_US"))
        // Each EvriNorStrings group reads its strings for en_US from the common registry.
        assertEquals("Cancel", EvriNorStrings.commonStrings.cancel)
        assertEquals("Please check your network connection.", EvriNorStrings.commonExceptionStrings.checkNetwork)
        assertEquals("Checking for conflicts", EvriNorStrings.progressCardStrings.verificationInProgress)
        assertEquals("A checkmark icon representing success", EvriNorStrings.evriNorDrawablesStrings.success)
    }

    @Test
    fun localeLazyFollowsAChangeOfGlobalLocale() {
        // Both registries are given, so strings are found for either locale.
        initializeLocalization(provider(EvrinorCommonLocalizationRegistry, GermanRegistry), Locale("en_US"))
        assertEquals("OK", EvriNorStrings.commonStrings.ok)
        globalLocale.value = Locale("de_DE")
        // Setting globalLocale is enough for the next read to return the German string; no new
        // initialization is needed.
        assertEquals("Einverstanden", EvriNorStrings.commonStrings.ok)
        globalLocale.value = Locale("en_US")
        assertEquals("OK", EvriNorStrings.commonStrings.ok)
    }

    @Test
    fun aLocaleWithoutStringsThrowsAndTheNextReadLooksUpAgain() {
        initializeLocalization(provider(EvrinorCommonLocalizationRegistry), Locale("en_US"))
        assertEquals("OK", EvriNorStrings.commonStrings.ok)
        globalLocale.value = Locale("de_DE")
        // The common registry has no de_DE strings, so the read throws.
        assertFailsWith<NullPointerException> { EvriNorStrings.commonStrings.ok }
        initializeLocalization(provider(EvrinorCommonLocalizationRegistry, GermanRegistry), Locale("de_DE"))
        // The failed lookup was not kept: after initializing with the German registry, the next
        // read finds the German string.
        assertEquals("Einverstanden", EvriNorStrings.commonStrings.ok)
    }
}
