package com.evrinor.common.localization

/**
 * Texts shown for failures that are not the user's doing. Defaults are the English texts.
 */
abstract class CommonExceptionStrings : LocalizationDefinitions {
    open val checkNetwork: String = "Please check your network connection."
    open val serverFailure: String = "The server could not complete the request."
}
