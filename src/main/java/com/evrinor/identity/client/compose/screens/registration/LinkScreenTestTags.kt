/*
 * Fixed tag strings that locate the link button, show-field button and code field.
 */
package com.evrinor.identity.client.compose.screens.registration

object LinkScreenTestTags {
    const val LINK_BUTTON_TAG = "linkButtonTag"
    const val SHOW_CODE_TEXTFIELD_BUTTON_TAG = "showTextFieldButtonTag"
    const val CODE_TEXTFIELD_TAG = "codeTextFieldTag"
}
