package com.evrinor.identity.common.localization.passwordless_registration

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * The English texts of the screen where the e-mailed code is entered. codeRequestTextPart1 is
 * followed by the e-mail address.
 */
abstract class PasswordlessRegistrationCodeEntryScreenStrings : LocalizationDefinitions {
    open val codeEntry: String = "Enter the code"
    open val codeRequestTextPart1: String = "We have sent a code to "
    open val fixEmail: String = "Wrong e-mail address? Fix it"
    open val codePlaceholder: String = "Code"
    open val letMeInButton: String = "Let me in"
}
