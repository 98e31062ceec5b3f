/*
 * Holds the English title and body of the legal notice; locale sets inherit or override these open
 * vals.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class ImpressumStrings : LocalizationDefinitions {
    open val title = "Impressum"
    open val text = "mementō is a product of Example Labs UG (haftungsbeschränkt).\n" +
            "Contact: https://www.examplelabs.example"
}
