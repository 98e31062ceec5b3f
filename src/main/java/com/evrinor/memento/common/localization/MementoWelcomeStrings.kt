/*
 * English welcome heading. It is open, so a locale object can replace it.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class MementoWelcomeStrings : LocalizationDefinitions {
    open val welcomeToMemento = "Welcome to mementō"
}
