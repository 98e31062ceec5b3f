/*
 * Holds English text descriptions of icons as open vals, which locale-specific subclasses can
 * override. A lookup fetches the registered instance from localizationMap by class and global
 * locale, so an override only changes the properties it redefines.
 */
package com.evrinor.common.localization

abstract class EvriNorDrawablesStrings : LocalizationDefinitions {
    open val operationsIcon = "Icon representing running and completed operations"
    open val success = "A checkmark icon representing success"
    open val failure = "A triangle with an x icon representing failure"
    open val information = "A letter i inside circle icon representing information"
    open val exit = "An icon of the letter X, representing cancel or exit"
    /**
     * This key and information both describe an i in a circle, so an override for one does not
     * change the other.
     */
    open val info = "An icon of the letter I in a circle, representing additional info"
    open val pause = "An icon of two vertical lines, representing pause transfer"
    open val resume = "An icon of an right facing arrow, representing resume transfer"
    open val help = "A question mark in a circle, representing help"
    open val qrCodeScanner = "An icon of a QR code, representing scanning a QR code"
    open val lightning = "A lightning bolt icon, representing a quick code"
}
