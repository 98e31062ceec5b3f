/*
 * Default English messages for the registration failures; every val is open, so a locale object
 * such as PasswordlessRegistrationExceptionStringsEnUs overrides only the texts it translates and
 * inherits the rest.
 */
package com.evrinor.identity.common.localization.passwordless_registration

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * The English texts of the registration failures.
 */
abstract class PasswordlessRegistrationExceptionStrings : LocalizationDefinitions {
    open val invalidConnectorCode: String = "The code you entered is not valid"
    open val connectorCodeExpired: String = "The code has expired"
    open val invalidEmail: String = "The e-mail address is not valid"
    open val userAlreadyExists: String = "A user with this e-mail address already exists"
    open val userDoesntExist: String = "User doesn't exist"
    open val userNotAllowed: String = "This user is not allowed to register"
}
