/*
 * Picks a title and message for a registration or link failure and wraps them in an error dialog
 * with a single OK button. rebootApp takes priority, so when it is true the failure value is
 * ignored.
 */
package com.evrinor.identity.client.compose.screens.registration

import com.evrinor.common.client.compose.shared.ErrorDialog
import com.evrinor.common.client.compose.shared.EvriNorAlertDialog
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogText
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.identity.client.common.statemachine.RegisterOrSyncFailure
import com.evrinor.identity.common.localization.IdentityStrings

/**
 * The alert for a failed registration or link, or with rebootApp for an app too old to sync with
 * the servers; its one button runs onDismissAction.
 */
fun createAlertRegardingTheFailure(
    rebootApp: Boolean = false,
    failure: RegisterOrSyncFailure? = null,
    onDismissAction: () -> Unit
): EvriNorAlertDialog {
    val strings = IdentityStrings.registerOrAddDeviceScreenStrings
    val (title, text) = if (rebootApp) strings.appTooOldError to strings.olderVersion else when (failure) {
        RegisterOrSyncFailure.EMAIL_PROBLEM -> strings.emailError to strings.emailTryAgain
        RegisterOrSyncFailure.WRONG_LINK_CODE -> strings.linkError to strings.linkCodeInvalid
        RegisterOrSyncFailure.CODE_EXPIRED -> strings.connectorCodeExpired to strings.connectorCodeExpiredSolution
        // A null failure is treated as a server problem, so calling with neither argument shows
        // the server error.
        RegisterOrSyncFailure.SERVER_PROBLEM, null -> strings.serverError to strings.serverProblem
    }
    // The OK label comes from the common strings, not from the identity strings used for the title
    // and text.
    return ErrorDialog(EvriNorAlertDialogText(title, text, EvriNorStrings.commonStrings.ok), acceptAction = onDismissAction)
}
