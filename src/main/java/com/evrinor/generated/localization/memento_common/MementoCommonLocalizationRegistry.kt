/*
 * Registers the English and German implementations of the shared app string interfaces with the
 * base localization registry. The singleton's init block pairs each locale with a strings
 * interface class and the object implementing it, using register inherited from
 * StringLocalizationRegistry. Twenty interfaces get an en_US entry, and four of them also get a
 * de_DE entry.
 */
package com.evrinor.generated.localization.memento_common

import com.evrinor.common.localization.StringLocalizationRegistry
import com.evrinor.memento.common.localization.AboutMementoStrings
import com.evrinor.memento.common.localization.AboutMementoStringsEnUs
import com.evrinor.memento.common.localization.AccountManagementStringsEnUs
import com.evrinor.memento.common.localization.AccountManagementStrings
import com.evrinor.memento.common.localization.ImpressumStrings
import com.evrinor.memento.common.localization.ImpressumStringsEnUs
import com.evrinor.memento.common.localization.MementoActionProblemStrings
import com.evrinor.memento.common.localization.MementoActionProblemStringsDeDe
import com.evrinor.memento.common.localization.MementoActionProblemStringsEnUs
import com.evrinor.memento.common.localization.MementoAddRemoteStorageStrings
import com.evrinor.memento.common.localization.MementoAddRemoteStorageStringsEnUs
import com.evrinor.memento.common.localization.MementoCommonStringsEnUs
import com.evrinor.memento.common.localization.MementoCommonStrings
import com.evrinor.memento.common.localization.MementoCrashDialogStrings
import com.evrinor.memento.common.localization.MementoCrashDialogStringsEnUs
import com.evrinor.memento.common.localization.MementoCreateUserExceptionStrings
import com.evrinor.memento.common.localization.MementoCreateUserExceptionStringsEnUs
import com.evrinor.memento.common.localization.MementoDeviceManagementStrings
import com.evrinor.memento.common.localization.MementoDeviceManagementStringsEnUs
import com.evrinor.memento.common.localization.MementoDrawablesStrings
import com.evrinor.memento.common.localization.MementoDrawablesStringsDeDe
import com.evrinor.memento.common.localization.MementoDrawablesStringsEnUs
import com.evrinor.memento.common.localization.MementoFileBrowserScreenStrings
import com.evrinor.memento.common.localization.MementoFileBrowserScreenStringsDeDe
import com.evrinor.memento.common.localization.MementoFileBrowserScreenStringsEnUs
import com.evrinor.memento.common.localization.MementoNotificationsStrings
import com.evrinor.memento.common.localization.MementoNotificationsStringsEnUs
import com.evrinor.memento.common.localization.MementoOperationStrings
import com.evrinor.memento.common.localization.MementoOperationStringsDeDe
import com.evrinor.memento.common.localization.MementoOperationStringsEnUs
import com.evrinor.memento.common.localization.MementoSearchStrings
import com.evrinor.memento.common.localization.MementoSearchStringsEnUs
import com.evrinor.memento.common.localization.MementoSettingsScreenStrings
import com.evrinor.memento.common.localization.MementoStoragePermissionStrings
import com.evrinor.memento.common.localization.MementoStoragePermissionStringsEnUs
import com.evrinor.memento.common.localization.MementoSettingsScreenStringsEnUs
import com.evrinor.memento.common.localization.MementoSyncChangesStrings
import com.evrinor.memento.common.localization.MementoSyncChangesStringsEnUs
import com.evrinor.memento.common.localization.MementoUserStorageSubMachineStrings
import com.evrinor.memento.common.localization.MementoUserSubMachineStringsEnUs
import com.evrinor.memento.common.localization.MementoUserSubMachineStrings
import com.evrinor.memento.common.localization.MementoUserStorageSubMachineStringsEnUs
import com.evrinor.memento.common.localization.MementoWelcomeStrings
import com.evrinor.memento.common.localization.MementoWelcomeStringsEnUs
import com.evrinor.utils.locale.Locale

/**
 * As a Kotlin object it has a single instance, and its init block runs on first access, so every
 * registration below is done before any member of the object is used.
 */
object MementoCommonLocalizationRegistry : StringLocalizationRegistry() {
    /**
     * Each call passes the locale, the interface class and the implementation, in that order;
     * wherever both locales exist, the en_US entry comes right before the de_DE one.
     */
    init {
        // Locale is built from a language_COUNTRY string, and each call builds its own new Locale
        // value rather than sharing one.
        register(Locale("en_US"), AboutMementoStrings::class, AboutMementoStringsEnUs)
        register(Locale("en_US"), AccountManagementStrings::class, AccountManagementStringsEnUs)
        register(Locale("en_US"), ImpressumStrings::class, ImpressumStringsEnUs)
        register(Locale("en_US"), MementoActionProblemStrings::class, MementoActionProblemStringsEnUs)
        // First German entry: MementoActionProblemStrings now has implementations for both en_US
        // and de_DE.
        register(Locale("de_DE"), MementoActionProblemStrings::class, MementoActionProblemStringsDeDe)
        register(Locale("en_US"), MementoAddRemoteStorageStrings::class, MementoAddRemoteStorageStringsEnUs)
        register(Locale("en_US"), MementoCommonStrings::class, MementoCommonStringsEnUs)
        register(Locale("en_US"), MementoCrashDialogStrings::class, MementoCrashDialogStringsEnUs)
        register(Locale("en_US"), MementoCreateUserExceptionStrings::class, MementoCreateUserExceptionStringsEnUs)
        register(Locale("en_US"), MementoDeviceManagementStrings::class, MementoDeviceManagementStringsEnUs)
        register(Locale("en_US"), MementoDrawablesStrings::class, MementoDrawablesStringsEnUs)
        // Drawables strings are the second interface with a German implementation.
        register(Locale("de_DE"), MementoDrawablesStrings::class, MementoDrawablesStringsDeDe)
        register(Locale("en_US"), MementoFileBrowserScreenStrings::class, MementoFileBrowserScreenStringsEnUs)
        // File browser screen texts are the third interface with a de_DE implementation next to
        // the English one.
        register(Locale("de_DE"), MementoFileBrowserScreenStrings::class, MementoFileBrowserScreenStringsDeDe)
        register(Locale("en_US"), MementoNotificationsStrings::class, MementoNotificationsStringsEnUs)
        register(Locale("en_US"), MementoOperationStrings::class, MementoOperationStringsEnUs)
        // Operation strings are the fourth and last interface registered for de_DE; every
        // interface registered after this is English only.
        register(Locale("de_DE"), MementoOperationStrings::class, MementoOperationStringsDeDe)
        register(Locale("en_US"), MementoSearchStrings::class, MementoSearchStringsEnUs)
        register(Locale("en_US"), MementoSettingsScreenStrings::class, MementoSettingsScreenStringsEnUs)
        register(Locale("en_US"), MementoStoragePermissionStrings::class, MementoStoragePermissionStringsEnUs)
        register(Locale("en_US"), MementoSyncChangesStrings::class, MementoSyncChangesStringsEnUs)
        // The user storage sub machine interface is paired with its own EnUs object, not with the
        // user sub machine one, even though their imports appear in swapped order.
        register(Locale("en_US"), MementoUserStorageSubMachineStrings::class, MementoUserStorageSubMachineStringsEnUs)
        register(Locale("en_US"), MementoUserSubMachineStrings::class, MementoUserSubMachineStringsEnUs)
        // Last registration; a new strings interface needs an import and one register call here
        // for each locale it supports.
        register(Locale("en_US"), MementoWelcomeStrings::class, MementoWelcomeStringsEnUs)
    }
}
