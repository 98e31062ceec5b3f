/*
 * Holds default English accessibility descriptions for identity images and icons; every value is
 * open, so a per-locale subclass overrides only what it translates and inherits the rest.
 */
package com.evrinor.identity.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * Abstract, so only locale-specific subclasses can be instantiated.
 */
abstract class IdentityDrawablesStrings : LocalizationDefinitions {
    open val placeholder: String = "placeholder"
    open val logo: String = "Memento logo"
    open val logoDark: String = "Memento logo dark variant"
    open val questionIcon: String = "Icon representing a question mark, signifying a helpful hint"
    open val arrowRight: String =
        "Icon representing an arrow pointing to the right, signifying proceeding with an action"
    open val arrowLeft: String = "Icon representing an arrow pointing to the left"
    open val loading: String = "Loading process"
    open val exit: String = "Exit current window"
}
