/*
 * Checks that the generated localization registry is complete for en_US and matches the string
 * sets exposed by `MementoStrings`. A provider built with the registry is initialised for en_US.
 * Every registered definitions class must then have an en_US instance of itself, and every such
 * class must match one of the listed sets. Sample strings are read in English, and again after
 * switching the global locale to German.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizedStringProvider
import com.evrinor.common.localization.globalLocale
import com.evrinor.common.localization.initializeLocalization
import com.evrinor.generated.localization.memento_common.MementoCommonLocalizationRegistry
import com.evrinor.utils.locale.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MementoLocalizationTest {
    @Test
    fun everyClassTheRegistryNamesResolvesForEnUs() {
        // The registry is added during construction, so the map is filled before
        // `initializeLocalization` receives the provider.
        val provider = object : LocalizedStringProvider() {
            init {
                addRegistry(MementoCommonLocalizationRegistry)
            }
        }
        initializeLocalization(provider, Locale("en_US"))
        // Each key is a definitions class mapped to its per-locale instances.
        for ((definitionsClass, locales) in provider.localizationMap) {
            assertTrue(definitionsClass.isInstance(locales[Locale("en_US")]), "$definitionsClass")
        }
        val sets = with(MementoStrings) {
            listOf(
                mementoDrawablesStrings, mementoAddRemoteStorageStrings, mementoWelcomeStrings, mementoCreateUserExceptionStrings,
                mementoSyncChangesStrings, mementoCommonStrings, mementoSearchStrings, mementoFileBrowserScreenStrings,
                mementoDeviceManagementStrings, aboutMementoStrings, accountManagementStrings, impressumStrings, actionProblemsString,
                mementoSettingsScreenStrings, mementoUserSubMachineStrings, mementoUserStorageSubMachineStrings, mementoOperationStrings,
                mementoCrashDialogStrings, mementoStoragePermissionStrings, mementoNotificationStrings
            )
        }
        // Equal counts, together with every registry class matching some set, tie the listed sets
        // to the registry.
        assertEquals(provider.localizationMap.size, sets.size)
        provider.localizationMap.keys.forEach { definitionsClass -> assertTrue(sets.any { definitionsClass.isInstance(it) }, "$definitionsClass") }
        assertEquals("Settings", MementoStrings.mementoSettingsScreenStrings.screenTitle)
        assertEquals("Remote storage", MementoStrings.mementoUserStorageSubMachineStrings.operationsLabel)

        // Setting the global locale changes what later reads return, without initialising again.
        globalLocale.value = Locale("de_DE")
        assertEquals("Verschieben", MementoStrings.mementoFileBrowserScreenStrings.move)
        assertEquals("Kopieren", MementoStrings.mementoOperationStrings.copyOperationTypeDescription)
        // The list argument is rendered in brackets inside the German sentence.
        assertEquals("[<] sind im Dateinamen nicht erlaubt.", MementoStrings.actionProblemsString.nameHasForbiddenCharacters(listOf("<")))
        assertEquals("Symbol einer Lupe für die Suchfunktion", MementoStrings.mementoDrawablesStrings.searchIcon)
    }
}
