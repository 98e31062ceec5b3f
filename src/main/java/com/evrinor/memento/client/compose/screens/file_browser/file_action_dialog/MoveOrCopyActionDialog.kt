/*
 * Renders the target picker for a move or copy. The title names the single item or the count of
 * items. Each storage's loaded action tree is flattened into indented folder rows inside one list.
 * A row click stores its folder in selectedTarget, which AskForSolutionButton reads together with
 * the action. Opening and closing a folder goes through state machine actions, so the rows are
 * redrawn from storageState as trees load or collapse.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.UserClosedActionFolder
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.FileAction
import com.evrinor.memento.client.compose.screens.file_browser.action_problem.AskForSolutionButton
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.presentableTreeToIndentedActionList
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.ui.MementoColors
import kotlinx.coroutines.launch

/**
 * Asks where the selected items are copied or moved to: the folder trees of every storage (the
 * state machine's action trees, apart from the browsed ones), one folder chosen as the target.
 * The button hands the transfer to validation; the exit icon drops the action.
 */
@Composable
fun MoveOrCopyActionDialog(
    storageState: State<UserFileStorageState>,
    set: Set<MementoFileItem>,
    modifier: Modifier = Modifier,
    fileAction: FileAction,
) {
    val fileBrowserUiState = MoveOrCopyActionDialogFolderFileBrowserUiState()
    // Survives recomposition and stays null until a row is clicked, so the button can receive no
    // target.
    val selectedTarget = remember { mutableStateOf<MementoFolder?>(null) }
    // Only MOVE gives the move label; every other FileAction gets the copy label.
    val actionName = if (fileAction == FileAction.MOVE) {
        MementoStrings.mementoFileBrowserScreenStrings.move
    } else {
        MementoStrings.mementoFileBrowserScreenStrings.copy
    }
    // Exactly one item shows its own name; any other size, 0 included, goes into selectedItems as
    // a string, e.g. 3 gives selectedItems("3").
    val title = if (set.size == 1) set.first().name else MementoStrings.mementoFileBrowserScreenStrings.selectedItems(set.size.toString())
    Card(modifier = modifier.width(384.dp), elevation = 6.dp) {
        Column(modifier = Modifier.padding(top = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Action, title and the word for "to" are joined with spaces. The text is kept to
                // one ellipsised line, and weight(1f) leaves room for the exit icon.
                Text(
                    text = "$actionName $title ${MementoStrings.mementoFileBrowserScreenStrings.to}",
                    modifier = Modifier.weight(1f),
                    color = MementoColors.Shade900.composeColor(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = EvriNorTextStyles.h5
                )
                Image(
                    painter = MementoDrawables.exitIcon.asPainter(),
                    contentDescription = MementoDrawables.exitIcon.description(),
                    modifier = Modifier.clickable {
                        // The copy clears only the chosen action and keeps every other field of
                        // this UI state.
                        fileBrowserUiState.value = fileBrowserUiState.value.copy(fileActionSelectedToPerform = null)
                    }
                )
            }
            // The list gives way to the button row where the dialog's height is short of both.
            LazyColumn(modifier = Modifier.weight(1f, fill = false).heightIn(max = 384.dp).padding(vertical = 8.dp)) {
                // items is called once per storage inside the same LazyColumn, so the rows of all
                // storages form one list in map order. A storage without an individual state hides
                // hidden files.
                storageState.value.loadedFoldersActionMap.forEach { (storageId, root) ->
                    val showHidden = storageState.value.individualStorageStates[storageId]?.showHiddenFiles ?: false
                    // With fuzzy filtering off and an empty required sequence, the whole visible
                    // tree is listed. Each entry is a (depth, node) pair.
                    items(presentableTreeToIndentedActionList(root, showHidden, filterUsingFuzzySearch = false, requiredSequence = "")) { (depth, node) ->
                        ActionFolderRow(node, depth, selectedTarget)
                    }
                }
            }
            AskForSolutionButton(selectedTarget, fileAction, actionName, storageState)
        }
    }
}

/** A click chooses the folder as target and opens it (or closes it when it was open). */
@Composable
private fun ActionFolderRow(node: PresentableFileItemNode, depth: Int, selectedTarget: MutableState<MementoFolder?>) {
    val processAction = communicator()
    val coroutineScope = rememberCoroutineScope()
    // The cast expects folder nodes only; any other item type makes it throw a ClassCastException.
    val folder = node.mementoFileItem as MementoFolder
    // A row is highlighted when its folder equals the stored target.
    val background = if (selectedTarget.value == folder) MementoColors.Shade300.composeColor() else Color.Transparent
    // The indent is 24dp plus 24dp per level: depth 0 gives 24dp, depth 2 gives 72dp. The padding
    // comes after background and clickable, so the highlight and the click area span the full
    // width and only the content moves in.
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).background(background).clickable {
            // The target is set before opening or closing, so clicking an open folder still
            // selects it while collapsing it.
            selectedTarget.value = folder
            if (node.isOpen) {
                processAction(UserClosedActionFolder(node))
            } else {
                // The launcher is invoked with the scope of the coroutine launched from the row's
                // composition scope.
                coroutineScope.launch { OpenFolderActionLauncher(processAction, node)(this) }
            }
        }.padding(start = (24 + 24 * depth).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = MementoDrawables.folderIcon.asPainter(),
            contentDescription = MementoDrawables.folderIcon.description(),
            modifier = Modifier.padding(end = 16.dp),
            colorFilter = ColorFilter.tint(MementoColors.Shade700.composeColor())
        )
        // Uses the same Shade700 as the tinted icon, on one ellipsised line.
        Text(folder.name, color = MementoColors.Shade700.composeColor(), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
