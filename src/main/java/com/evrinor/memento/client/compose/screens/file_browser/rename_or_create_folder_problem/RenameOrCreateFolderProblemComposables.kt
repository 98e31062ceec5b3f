/*
 * Shows an error dialog that reports a naming problem from renaming or creating a folder, using
 * the given text. Tapping the background and pressing OK both send UserSawRenameProblems with the
 * same problemKey through the communicator, so either gesture acknowledges that specific problem.
 */
package com.evrinor.memento.client.compose.screens.file_browser.rename_or_create_folder_problem

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.shared.ErrorDialog
import com.evrinor.common.client.compose.shared.EvriNorAlertDialog
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogText
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.memento.client.common.statemachine.storage.UserSawRenameProblems
import com.evrinor.memento.common.localization.MementoStrings

@Composable
fun ShowRenameOrCreateFolderProblemDialog(
    problemKey: UInt,
    text: String,
) {
    val processAction = communicator()
    // A tap outside the dialog counts as acknowledgement, exactly like the accept button, so there
    // is no separate cancel path.
    DialogBackground(onClick = { processAction(UserSawRenameProblems(problemKey)) })
    // The title and OK label come from localized string tables; only the body text is supplied by
    // the caller.
    val dialog: EvriNorAlertDialog = ErrorDialog(
        dialogText = EvriNorAlertDialogText(
            title = MementoStrings.mementoFileBrowserScreenStrings.namingProblem,
            text = text,
            acceptText = EvriNorStrings.commonStrings.ok,
        ),
        acceptAction = { processAction(UserSawRenameProblems(problemKey)) },
    )
    EvriNorAlertDialogComposable(dialog = dialog, width = 528.dp)
}
