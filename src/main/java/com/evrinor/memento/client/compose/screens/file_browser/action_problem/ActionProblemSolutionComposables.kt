/*
 * Draws the dialogs that show file transfer problems and let the user answer them, plus the button
 * that starts a copy or move check. Each composable gets a dispatcher from communicator() and
 * turns clicks into state machine events keyed by a problem list key, so no transfer state is
 * changed here directly. Both Show functions draw a DialogBackground first and then the panel on
 * top of it. ActionProblemDialog and TransferProblemList both draw each problem row through
 * FileItemWithBackground. AskForSolutionButton reads and writes the shared file browser UI state:
 * it always clears the chosen action, and it clears the selection only once a validation request
 * has been sent.
 */
package com.evrinor.memento.client.compose.screens.file_browser.action_problem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.util.composeLogger
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.memento.client.common.statemachine.storage.RequestFileTransferValidation
import com.evrinor.memento.client.common.statemachine.storage.TransferOperationType
import com.evrinor.memento.client.common.statemachine.storage.UserClickedApplyToAll
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedCancelTransfer
import com.evrinor.memento.client.common.statemachine.storage.UserSolvedSingleTransferProblem
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.FileAction
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.components.file_validation.FileTransferProblem
import com.evrinor.memento.common.components.file_validation.FileTransferSolution
import com.evrinor.memento.common.components.file_validation.checkIfAnySourceElementStaysInPlace
import com.evrinor.memento.common.components.file_validation.checkIfTargetIsDescendantOfSource
import com.evrinor.memento.common.components.file_validation.UIFileActionProblem
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.ui.MementoColors
import kotlinx.coroutines.launch

/**
 * Shows the read-only list of problems for one transfer. The background callback, the close icon
 * and the cancel button all send UserRequestedCancelTransfer with the same problemListKey, so
 * every way out of this dialog ends that transfer. isSource only picks which header title is
 * shown.
 */
@Composable
fun ShowTransferListProblemDialog(
    problemListKey: UInt,
    problemList: List<UIFileActionProblem>,
    isSource: Boolean = true
) {
    // Reached only by the background callback below; the panel gets its own dispatcher.
    val processAction = communicator()
    DialogBackground {
        processAction(UserRequestedCancelTransfer(problemListKey))
    }
    TransferProblemList(problemListKey, problemList, isSource)
}

/**
 * Shows a single conflict that needs an answer. The callback passed to DialogBackground only logs,
 * so unlike the list dialog it sends no cancel event. The user has to choose replace or rename, or
 * use the panel's close icon.
 */
@Composable
fun ShowActionProblemDialog(problemListKey: UInt, problem: UIFileActionProblem) {

    DialogBackground {
        composeLogger.debug("User is not allowed to cancel mid copy")
    }
    ActionProblemDialog(problemListKey, problem)
}


/**
 * Panel for one problem. applyToAll is remembered without keys, so it keeps its value when a new
 * problem is shown in the same place. isButtonEnabled is keyed, so it starts again at true for
 * each new problem. Both buttons send a FileTransferSolution tagged with key, and when applyToAll
 * is off they also include the problem id.
 */
@Composable
fun ActionProblemDialog(key: UInt, fileProblem: UIFileActionProblem) {
    val processAction = communicator()
    var applyToAll by remember {
        mutableStateOf(false)
    }

    // The remember key is the sum key + problemId. For example, key 3 with problem 5 gives 8; the
    // next problem, 6, gives 9, so the state is rebuilt and both buttons are enabled again.
    var isButtonEnabled by remember(key+fileProblem.problemId) {
        mutableStateOf(true)
    }
    Column(
        modifier = Modifier.width(384.dp)
            .clip(ShapeUtil.roundedCornerShape)
            .background(
                MaterialTheme.colors.surface
            ),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Row(modifier = Modifier
            .padding(
                top = 16.dp
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(ShapeUtil.roundedCornerShape)
                    .padding(start = 24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    MementoStrings.mementoFileBrowserScreenStrings.actionProblems,
                    modifier = Modifier.padding(end= 24.dp),
                    color = composeColor(MementoColors.Shade500),
                    style = EvriNorTextStyles.h4
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    Image(
                        MementoDrawables.exitIcon.asPainter(),
                        MementoDrawables.exitIcon.description(),
                        Modifier
                            .align(Alignment.CenterVertically)
                            .padding(end = 16.dp)
                            .clickable {
                                // Cancels the whole transfer identified by key, not just this
                                // problem.
                                processAction(UserRequestedCancelTransfer(key))
                            },
                        colorFilter = ColorFilter.tint(composeColor(MementoColors.Shade900))
                    )
                }
            }
        }
        // The body text is fixed and does not depend on fileProblem.problemType.
        Text(
            MementoStrings.mementoFileBrowserScreenStrings.multipleFilesSameName,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(
                    top = 16.dp,
                    bottom = 24.dp
                )
        )
        Row(modifier = Modifier.padding(horizontal = 24.dp)) {
            // true makes the row show the problem description in error colour under the path.
            FileItemWithBackground(fileProblem, true)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Changes only local state. The buttons read it when clicked, so ticking the box
                // sends nothing by itself.
                Checkbox(
                    checked = applyToAll,
                    onCheckedChange = {
                        applyToAll = it
                    }
                )
                Text(
                    MementoStrings.mementoFileBrowserScreenStrings.applyToAll,
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = composeColor(MementoColors.Primary500),
                    fontSize = 12.sp
                )
            }
            // Both buttons share isButtonEnabled, so one answer disables replace and rename
            // together. This blocks a second event for the same problem until the remember key
            // changes.
            OutlinedButton(
                onClick = {
                    if (applyToAll) {
                        // Applies REPLACE to every problem under key, so no problemId is sent.
                        processAction(UserClickedApplyToAll(key, FileTransferSolution.REPLACE))
                        isButtonEnabled = false
                    } else {
                        // Answers only this problem; any other problems under key are left for
                        // later dialogs.
                        processAction(
                            UserSolvedSingleTransferProblem(
                                key,
                                fileProblem.problemId,
                                FileTransferSolution.REPLACE
                            )
                        )
                        isButtonEnabled =  false
                    }
                },
                enabled = isButtonEnabled,
                border = BorderStroke(2.dp, composeColor(MementoColors.Primary500)),
                colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.surface),
                content = {
                    Text(
                        MementoStrings.mementoFileBrowserScreenStrings.replace,
                        color = composeColor(MementoColors.Primary500)
                    )
                }
            )
            // Mirrors the replace button but sends RENAME, with the same apply-to-all split and
            // the same disabling.
            Button(
                onClick = {
                    if (applyToAll) {
                        processAction(UserClickedApplyToAll(key, FileTransferSolution.RENAME))
                        isButtonEnabled = false
                    } else {
                        processAction(
                            UserSolvedSingleTransferProblem(
                                key, fileProblem.problemId, FileTransferSolution.RENAME
                            )
                        )
                        isButtonEnabled = false
                    }
                },
                modifier = Modifier.padding(start = 16.dp),
                enabled = isButtonEnabled,
                colors = ButtonDefaults.buttonColors(backgroundColor = composeColor(MementoColors.Primary500)),
                content = {
                    Text(
                        MementoStrings.mementoFileBrowserScreenStrings.rename,
                        color = MaterialTheme.colors.onPrimary
                    )
                }
            )
        }
    }
}

/**
 * Fixed-size panel with a header, a scrollable list of problems and a cancel button. It offers no
 * per-item solution. Every action sends UserRequestedCancelTransfer(problemListKey), so the only
 * outcome from this panel is cancelling the transfer.
 */
@Composable
fun TransferProblemList(problemListKey: UInt, fileProblemList: List<UIFileActionProblem>, isSource: Boolean) {
    val processAction = communicator()

    Column(
        modifier = Modifier.height(464.dp)
            .width(328.dp)
            .clip(ShapeUtil.roundedCornerShape)
            .background(
                MaterialTheme.colors.surface
            ),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        //Header
        Row(modifier = Modifier
                .padding(
                    top = 16.dp
                )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(ShapeUtil.roundedCornerShape)
                    .padding(start = 24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // isSource chooses between the source-problems and destination-problems titles;
                // the list content is drawn the same way either way.
                Text(
                    if (isSource) MementoStrings.mementoFileBrowserScreenStrings.sourceProblems else MementoStrings.mementoFileBrowserScreenStrings.destinationProblems,
                    modifier = Modifier.padding(end= 24.dp),
                    color = composeColor(MementoColors.Shade500),
                    style = EvriNorTextStyles.h4
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    Image(
                        MementoDrawables.exitIcon.asPainter(),
                        MementoDrawables.exitIcon.description(),
                        Modifier
                            .align(Alignment.CenterVertically)
                            .padding(end = 16.dp)
                            .clickable {
                                // Same event as the background callback and the cancel button.
                                processAction(UserRequestedCancelTransfer(problemListKey))
                            },
                        colorFilter = ColorFilter.tint(composeColor(MementoColors.Shade900))
                    )
                }
            }

        }
        Text(
            MementoStrings.mementoFileBrowserScreenStrings.seemsToBeAProblem,
            modifier = Modifier.padding(start = 24.dp, top = 8.dp, bottom = 8.dp)
        )

        // Tied to this composable's lifetime, so scroll jobs launched from drag events are
        // cancelled when the dialog leaves composition.
        val coroutineScope = rememberCoroutineScope()
        val fileLazyColumnState = rememberLazyListState()
        // The drag callback is not a suspend function, but scrollBy is, so each drag delta
        // launches a coroutine. The delta is negated so the content follows the pointer: dragging
        // down by 10 px gives -10, which scrolls back toward the top.
        val verticalDraggableState = rememberDraggableState {
            coroutineScope.launch {
                fileLazyColumnState.scrollBy(-it)
            }
        }

        //Creating box for height constraint for LazyColumn list
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .fillMaxHeight(0.7f),
            contentAlignment = Alignment.TopStart
        ) {
            // Uses the same fileLazyColumnState as the drag handler, so drag-driven scrolling
            // moves this list.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 8.dp)
                    .draggable(
                        state = verticalDraggableState,
                        orientation = Orientation.Vertical
                    ),
                state = fileLazyColumnState
            ) {
                // The index is ignored. Rows are not keyed, so they are matched by position.
                itemsIndexed(fileProblemList) { _, problem ->
                    FileItemWithBackground(problem, true)
                }
            }
        }
        Row(
            modifier = Modifier.height(64.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // Same cancel event as the close icon; this panel offers no way to resolve a problem.
            Button(
                onClick = { processAction(UserRequestedCancelTransfer(problemListKey)) },
                modifier = Modifier.padding(end = 24.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = composeColor(MementoColors.Primary500)),
                content = {
                    Text(
                        MementoStrings.mementoFileBrowserScreenStrings.cancel,
                        color = MaterialTheme.colors.onPrimary
                    )
                }
            )
        }
    }
}

/**
 * Draws one problem as a tinted row with an optional path line and an optional error description.
 * For NOT_ENOUGH_SPACE it shows a fixed message in place of the icon and name, and leaves out the
 * path. For any other problem type it shows an icon, the source item name and a path.
 */
@Composable
fun FileItemWithBackground(fileProblem: UIFileActionProblem, showErrorName: Boolean) {
    val fileItem = fileProblem.sourceFileItem
    // The icon is chosen from the source item's type. Anything that is not a MementoFolder,
    // including null, falls back to the file icon.
    val icon = when (fileItem) {
        is MementoFolder -> MementoDrawables.folderIcon
        is MementoFile -> MementoDrawables.fileIcon
        else -> MementoDrawables.fileIcon
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .clip(ShapeUtil.roundedCornerShape)
                .width(280.dp)
                .height(40.dp)
                .background(composeColor(MementoColors.Shade200)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The same problemType split is checked again below for the path line, so the two when
            // blocks must list the same cases.
            when (fileProblem.problemType) {
                FileTransferProblem.NOT_ENOUGH_SPACE -> {
                    Text(
                        MementoStrings.actionProblemsString.notEnoughSpace,
                        modifier = Modifier.padding(start = 16.dp),
                        color = composeColor(MementoColors.Shade900),
                        fontSize = 12.sp
                    )
                }
                else -> {
                    Image(
                        icon.asPainter(),
                        icon.description(),
                        Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 16.dp),
                        colorFilter = ColorFilter.tint(composeColor(MementoColors.Shade700))
                    )
                    // Outside NOT_ENOUGH_SPACE, sourceFileItem must be non-null; a null here
                    // throws when the row is composed.
                    Text(
                        fileItem!!.name,
                        color = composeColor(MementoColors.Shade900),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

        }
        when (fileProblem.problemType) {
            FileTransferProblem.NOT_ENOUGH_SPACE -> {
                //No need for path
            }

            else -> {
                Column () {
                    Row(
                        modifier = Modifier.padding(start = 20.dp)
                    ) {
                        Text(
                            "${EvriNorStrings.commonStrings.path}: ",
                            color = composeColor(MementoColors.Shade900),
                            fontSize = 12.sp
                        )
                        // Prefers the target item's path when there is one, otherwise the
                        // source's. If both are null, the path text is empty.
                        val pathItem = if (fileProblem.targetFileItem == null) {
                            fileProblem.sourceFileItem
                        } else {
                            fileProblem.targetFileItem
                        }

                        Text(
                            pathItem?.getDescriptivePathString() ?: "",
                            color = composeColor(MementoColors.Shade900),
                            fontSize = 12.sp
                        )
                    }
                }

            }
        }

        // Every call in this file passes true, so the description is always shown here.
        if (showErrorName) {
            Text(
                fileProblem.description,
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                color = composeColor(MementoColors.Error700),
                style = EvriNorTextStyles.bodyXXSmall
            )
        }
    }
}

/**
 * Button that sends a copy or move for validation. It is enabled only while both a selection and a
 * target folder exist. On click it maps action to a TransferOperationType; any other FileAction
 * throws. It then either drops the request, when the target lies inside the source or a source
 * item would stay in place, or sends RequestFileTransferValidation and clears the selection. Both
 * paths clear fileActionSelectedToPerform.
 */
@Composable
fun AskForSolutionButton(
    selectedActionTargetFolder: MutableState<MementoFolder?>,
    action: FileAction,
    actionName: String,
    storageState: State<UserFileStorageState>
) {
    val processAction = communicator()
    // Assigning to this delegated variable writes back a copied UI state. Each assignment below
    // replaces the whole state value, not one field in place.
    var fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }

    // sourceSet and mementoFolder are captured during composition. The enabled flag and the null
    // check in onClick both use these captured values.
    val sourceSet = fileBrowserUiState.filesAndFoldersSelected
    val mementoFolder = selectedActionTargetFolder.value
    Row(
        modifier = Modifier
            .height(64.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.End

    ) {
        Button(
            onClick = {
                val operation = when (action) {
                    FileAction.COPY -> {
                        TransferOperationType.COPY
                    }
                    FileAction.MOVE -> {
                        TransferOperationType.MOVE
                    }
                    else -> {
                        // Thrown before any state change, so actions other than COPY and MOVE
                        // leave the selection and the chosen action untouched.
                        throw RuntimeException("Unsupported operation")
                    }
                }
                if (sourceSet != null && mementoFolder != null) {
                    // Rejects moves or copies into a descendant of a selected item, or back into a
                    // place where a source item already is. No event is sent in that case.
                    if (checkIfTargetIsDescendantOfSource(sourceSet, mementoFolder) || checkIfAnySourceElementStaysInPlace(sourceSet, mementoFolder)) {
                        // The labelled return below skips the final clear, so the chosen action is
                        // cleared here instead. The selection is kept, so the user can pick
                        // another target.
                        fileBrowserUiState = fileBrowserUiState.copy(fileActionSelectedToPerform = null)
                        return@Button
                    }
                    // This reads the selection and target from state again and asserts non-null,
                    // instead of using the captured sourceSet and mementoFolder checked above.
                    processAction(
                        RequestFileTransferValidation(
                            operation,
                            fileBrowserUiState.filesAndFoldersSelected!!,
                            selectedActionTargetFolder.value!!
                        )
                    )
                    // Clearing the selection disables this button on the next composition, so a
                    // second click cannot send the same request again.
                    fileBrowserUiState = fileBrowserUiState.copy(filesAndFoldersSelected = null)
                }
                fileBrowserUiState = fileBrowserUiState.copy(fileActionSelectedToPerform = null)
            },
            modifier = Modifier.padding(end = 24.dp),
            enabled = sourceSet != null && mementoFolder != null,
            colors = ButtonDefaults.buttonColors(backgroundColor = composeColor(MementoColors.Primary500)),
            content = {
                Text(
                    actionName,
                    color = MaterialTheme.colors.onPrimary
                )
            }
        )
    }

}
