package com.evrinor.generated.localization.memento_common

import com.evrinor.common.localization.StringLocalizationRegistry
import com.evrinor.memento.common.localization.AboutMementoStrings
import com.evrinor.memento.common.localization.AboutMementoStringsEnUs
import com.evrinor.memento.common.localization.AccountManagementStringEnUs
import com.evrinor.memento.common.localization.AccountManagementStrings
import com.evrinor.memento.common.localization.ImpressumStrings
import com.evrinor.memento.common.localization.ImpressumStringsEnUs
import com.evrinor.memento.common.localization.MementoActionProblemStrings
import com.evrinor.memento.common.localization.MementoActionProblemStringsDeDe
import com.evrinor.memento.common.localization.MementoActionProblemStringsEnUs
import com.evrinor.memento.common.localization.MementoAddRemoteStorageStrings
import com.evrinor.memento.common.localization.MementoAddRemoteStorageStringsEnUs
import com.evrinor.memento.common.localization.MementoCommonStrinbsEnUs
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
import com.evrinor.memento.common.localization.MementoStringsEnUs
import com.evrinor.memento.common.localization.MementoSyncChangesStrings
import com.evrinor.memento.common.localization.MementoSyncChangesStringsEnUs
import com.evrinor.memento.common.localization.MementoUserStorageSubMachineStrings
import com.evrinor.memento.common.localization.MementoUserSubMachineStringEnUs
import com.evrinor.memento.common.localization.MementoUserSubMachineStrings
import com.evrinor.memento.common.localization.RemoteStorageSubMachineStringsEnUs
import com.evrinor.utils.locale.Locale

/**
 * Binds each pair of locale and strings interface to the object that implements it. All
 * registration runs in init, so the table is filled the first time this object is accessed, before
 * any lookup through it.
 */
object MementoCommonLocalizationRegistry : StringLocalizationRegistry() {
    init {
        // Locales are written as language_COUNTRY with an underscore, as in every other entry
        // here. Adding a locale means adding one register call for each interface it covers.
        register(Locale("en_US"), AboutMementoStrings::class, AboutMementoStringsEnUs)
        register(Locale("en_US"), AccountManagementStrings::class, AccountManagementStringEnUs)
        register(Locale("en_US"), ImpressumStrings::class, ImpressumStringsEnUs)
        register(Locale("en_US"), MementoActionProblemStrings::class, MementoActionProblemStringsEnUs)
        // Only four interfaces have a de_DE entry: action problem, drawables, file browser screen
        // and operation strings. Every other interface here is registered for en_US alone. Adding
        // German for one of them needs a new de_DE line beside its en_US line.
        register(Locale("de_DE"), MementoActionProblemStrings::class, MementoActionProblemStringsDeDe)
        register(Locale("en_US"), MementoAddRemoteStorageStrings::class, MementoAddRemoteStorageStringsEnUs)
        register(Locale("en_US"), MementoCommonStrings::class, MementoCommonStrinbsEnUs)
        register(Locale("en_US"), MementoCrashDialogStrings::class, MementoCrashDialogStringsEnUs)
        register(Locale("en_US"), MementoCreateUserExceptionStrings::class, MementoCreateUserExceptionStringsEnUs)
        register(Locale("en_US"), MementoDeviceManagementStrings::class, MementoDeviceManagementStringsEnUs)
        register(Locale("en_US"), MementoDrawablesStrings::class, MementoDrawablesStringsEnUs)
        register(Locale("de_DE"), MementoDrawablesStrings::class, MementoDrawablesStringsDeDe)
        register(Locale("en_US"), MementoFileBrowserScreenStrings::class, MementoFileBrowserScreenStringsEnUs)
        register(Locale("de_DE"), MementoFileBrowserScreenStrings::class, MementoFileBrowserScreenStringsDeDe)
        register(Locale("en_US"), MementoNotificationsStrings::class, MementoNotificationsStringsEnUs)
        register(Locale("en_US"), MementoOperationStrings::class, MementoOperationStringsEnUs)
        register(Locale("de_DE"), MementoOperationStrings::class, MementoOperationStringsDeDe)
        register(Locale("en_US"), MementoSearchStrings::class, MementoSearchStringsEnUs)
        // The pairing comes from the explicit class argument, not from names, so settings-screen
        // strings are bound to MementoStringsEnUs.
        register(Locale("en_US"), MementoSettingsScreenStrings::class, MementoStringsEnUs)
        register(Locale("en_US"), MementoStoragePermissionStrings::class, MementoStoragePermissionStringsEnUs)
        register(Locale("en_US"), MementoSyncChangesStrings::class, MementoSyncChangesStringsEnUs)
        // Likewise, user storage sub-machine strings are bound to
        // RemoteStorageSubMachineStringsEnUs.
        register(Locale("en_US"), MementoUserStorageSubMachineStrings::class, RemoteStorageSubMachineStringsEnUs)
        register(Locale("en_US"), MementoUserSubMachineStrings::class, MementoUserSubMachineStringEnUs)
    }
}
