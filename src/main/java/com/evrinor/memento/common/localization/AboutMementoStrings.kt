/*
 * Holds the default English texts for the about screen. Each property is open, so a locale
 * subclass can override any single string and inherit the rest.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions
import com.evrinor.utils.versioning.buildVersionName

abstract class AboutMementoStrings : LocalizationDefinitions {
    open val title = "About"
    open val aboutText = "mementō is a product of Example Labs UG (haftungsbeschränkt) a startup creating solutions for secure identity and data management.\n" +
            "You can send any suggestions on how to improve the application to: suggestions@examplelabs.example"

    /**
     * The build version name is put into this string once, when the instance is constructed, and
     * not again on each read.
     */
    open val version: String = "Your mementō version is: $buildVersionName"
    open val email = "https://www.examplelabs.example"
}
