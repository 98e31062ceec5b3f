/*
 * Constant tags naming the sign-up button and email field of the registration screen.
 */
package com.evrinor.identity.client.compose.screens.registration

object RegisterScreenTestTags {
    const val SIGNUP_BUTTON_TAG = "signupButtonTag"
    const val EMAIL_TEXTFIELD_TAG = "emailTextFieldTag"
}
