/*
 * English texts of the settings screen: its title, then two sections, storages and devices and
 * About, with their entries. Each value is open, so a locale object can override any of them.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class MementoSettingsScreenStrings : LocalizationDefinitions {
    open val screenTitle = "Settings"
    open val cloudManagementSectionTitle = "Storages and devices"
    open val manageDevices = "Manage devices"
    open val accountManagement = "Manage account"
    open val synchronization = "Synchronization"
    open val personalSectionTitle = "About"
    /**
     * This names the entry, while personalSectionTitle above is the heading of its section.
     */
    open val about = "About mementō"
    open val impressum = "Impressum"
    open val termsOfUse = "Terms of use"
    open val privacyPolicy = "Privacy policy"
    open val openSourceLicenses = "Open source licenses"
}
