/*
 * Draws the add-storage dialog over a background. A tap on the background writes a copy of the
 * caller's file-browser state with isAddStorageWindowVisible set to false, which hides the dialog.
 */
package com.evrinor.memento.client.compose.screens.file_browser

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.AddNewStorageDialog
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders

@Composable
fun ShowAddNewStorageDialog(fileBrowserUiStateMutable: MutableState<FileBrowserLocalProviders.FileBrowserUiState>) {
    // Delegating to the caller's MutableState makes the assignment below update the state the
    // caller reads.
    var fileBrowserUiState by remember {
        fileBrowserUiStateMutable
    }
    DialogBackground(onClick = {
        fileBrowserUiState = fileBrowserUiState.copy(
            isAddStorageWindowVisible = false
        )
    } )
    AddNewStorageDialog(Modifier)
}
