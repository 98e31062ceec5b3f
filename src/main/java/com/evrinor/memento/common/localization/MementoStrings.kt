/*
 * Exposes one property per string group, each resolved from a shared localization map keyed first
 * by the group's class and then by locale. When a caller reads a property such as
 * mementoSearchStrings, its LocaleLazy delegate runs the lambda. The lambda reads strings.value
 * and globalLocale.value at that moment, so the map must already hold an entry for the current
 * locale before any lambda runs.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocaleLazy
import com.evrinor.common.localization.globalLocale
import com.evrinor.common.localization.strings

// Each delegate looks up the module registered for its type under the current global locale.
public object MementoStrings {

    /**
     * Plain constant, set when the object initializes and not routed through the localization map,
     * so it is the same for every locale.
     */
    val mementoLabel: String = "mementō"

    public val mementoDrawablesStrings: MementoDrawablesStrings by LocaleLazy {
        // Two non-null assertions here: the first throws NullPointerException when no module is
        // registered for this class, and the second when that class has no entry for the current
        // locale. The cast then throws ClassCastException if the stored value is of another type.
        strings.value.localizationMap[MementoDrawablesStrings::class]!![globalLocale.value]!! as MementoDrawablesStrings
    }

    /**
     * Declared public explicitly; properties without a modifier, like mementoWelcomeStrings, are
     * public too, since that is Kotlin's default visibility.
     */
    public val mementoAddRemoteStorageStrings: MementoAddRemoteStorageStrings by LocaleLazy {
        strings.value.localizationMap[MementoAddRemoteStorageStrings::class]!![globalLocale.value]!! as MementoAddRemoteStorageStrings
    }

    val mementoWelcomeStrings: MementoWelcomeStrings by LocaleLazy {
        strings.value.localizationMap[MementoWelcomeStrings::class]!![globalLocale.value]!! as MementoWelcomeStrings
    }

    public val mementoCreateUserExceptionStrings: MementoCreateUserExceptionStrings by LocaleLazy {
        strings.value.localizationMap[MementoCreateUserExceptionStrings::class]!![globalLocale.value]!! as MementoCreateUserExceptionStrings
    }

    public val mementoSyncChangesStrings: MementoSyncChangesStrings by LocaleLazy {
        strings.value.localizationMap[MementoSyncChangesStrings::class]!![globalLocale.value]!! as MementoSyncChangesStrings
    }

    public val mementoCommonStrings: MementoCommonStrings by LocaleLazy {
        strings.value.localizationMap[MementoCommonStrings::class]!![globalLocale.value]!! as MementoCommonStrings
    }

    public val mementoSearchStrings: MementoSearchStrings by LocaleLazy {
        strings.value.localizationMap[MementoSearchStrings::class]!![globalLocale.value]!! as MementoSearchStrings
    }

    public val mementoFileBrowserScreenStrings: MementoFileBrowserScreenStrings by LocaleLazy {
        strings.value.localizationMap[MementoFileBrowserScreenStrings::class]!![globalLocale.value]!! as MementoFileBrowserScreenStrings
    }

    val mementoDeviceManagementStrings: MementoDeviceManagementStrings by LocaleLazy {
        strings.value.localizationMap[MementoDeviceManagementStrings::class]!![globalLocale.value]!! as MementoDeviceManagementStrings
    }


    /**
     * Adding a group follows the same pattern, and its class needs an entry for every locale
     * globalLocale may hold, or the first read fails as described for mementoDrawablesStrings.
     */
    val aboutMementoStrings: AboutMementoStrings by LocaleLazy {
        strings.value.localizationMap[AboutMementoStrings::class]!![globalLocale.value]!! as AboutMementoStrings
    }

    val accountManagementStrings: AccountManagementStrings by LocaleLazy {
        strings.value.localizationMap[AccountManagementStrings::class]!![globalLocale.value]!! as AccountManagementStrings
    }

    val impressumStrings: ImpressumStrings by LocaleLazy {
        strings.value.localizationMap[ImpressumStrings::class]!![globalLocale.value]!! as ImpressumStrings
    }


    /**
     * The lookup keys on MementoActionProblemStrings::class, not on the property's name, so
     * renaming the property does not change which entry is read.
     */
    val actionProblemsString: MementoActionProblemStrings by LocaleLazy {
        strings.value.localizationMap[MementoActionProblemStrings::class]!![globalLocale.value]!! as MementoActionProblemStrings
    }

    val mementoSettingsScreenStrings: MementoSettingsScreenStrings by LocaleLazy {
        strings.value.localizationMap[MementoSettingsScreenStrings::class]!![globalLocale.value]!! as MementoSettingsScreenStrings
    }

    val mementoUserSubMachineStrings: MementoUserSubMachineStrings by LocaleLazy {
        strings.value.localizationMap[MementoUserSubMachineStrings::class]!![globalLocale.value]!! as MementoUserSubMachineStrings
    }

    val mementoUserStorageSubMachineStrings: MementoUserStorageSubMachineStrings by LocaleLazy {
        strings.value.localizationMap[MementoUserStorageSubMachineStrings::class]!![globalLocale.value]!! as MementoUserStorageSubMachineStrings
    }

    val mementoOperationStrings: MementoOperationStrings by LocaleLazy {
        strings.value.localizationMap[MementoOperationStrings::class]!![globalLocale.value]!! as MementoOperationStrings
    }

    val mementoCrashDialogStrings: MementoCrashDialogStrings by LocaleLazy {
        strings.value.localizationMap[MementoCrashDialogStrings::class]!![globalLocale.value]!! as MementoCrashDialogStrings
    }

    val mementoStoragePermissionStrings: MementoStoragePermissionStrings by LocaleLazy {
        strings.value.localizationMap[MementoStoragePermissionStrings::class]!![globalLocale.value]!! as MementoStoragePermissionStrings
    }

    /**
     * Reads the entry stored under MementoNotificationsStrings, so that plural type, not the
     * singular name of the property, is the one that must be registered in the map.
     */
    val mementoNotificationStrings: MementoNotificationsStrings by LocaleLazy {
        strings.value.localizationMap[MementoNotificationsStrings::class]!![globalLocale.value]!! as MementoNotificationsStrings
    }
}
