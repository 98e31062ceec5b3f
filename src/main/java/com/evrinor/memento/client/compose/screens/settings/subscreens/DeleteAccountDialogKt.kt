/*
 * Shows a centred confirmation for deleting the account over a backdrop. Accepting maps to
 * onAccept, while refusing or using the backdrop lambda maps to onDismiss.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.shared.ConfirmationDialog
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogText
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.memento.common.localization.MementoStrings

@Composable
fun DeleteAccountDialog(onDismiss: () -> Unit, onAccept: () -> Unit) {
    val questionText = MementoStrings.accountManagementStrings.deleteAccountConfirmation
    val dialogText = EvriNorAlertDialogText(
        title = MementoStrings.accountManagementStrings.deleteAccountConfirmationTitle,
        text = questionText,
        acceptText = EvriNorStrings.commonStrings.ok,
        refuseText = EvriNorStrings.commonStrings.cancel)
    // acceptAction and refuseAction only forward to the callbacks, so the caller decides what each
    // does, for example hiding the dialog before requesting deletion.
    val confirmationDialogData = ConfirmationDialog(
        dialogText = dialogText,
        acceptAction = { onAccept() },
        refuseAction = { onDismiss() }
    )
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The lambda given to the backdrop calls onDismiss, the same callback as refusing.
        DialogBackground { onDismiss() }
        // The alert is drawn after the backdrop in the same centring Box, so it stacks above it.
        EvriNorAlertDialogComposable(confirmationDialogData, 400.dp)
    }
}
