/*
 * Shows a confirmation dialog for deleting one or more selected file items, with a choice between
 * moving them to trash and deleting them permanently. The permanent option is offered only when no
 * selected item is stored through the Dropbox or OneDrive controllers. The permanentlyDelete flag
 * and actionText are changed together, so the header and the confirm button always show the same
 * wording. Confirming sends one UserRequestedFileDeletion per item through the communicator. It
 * then writes to the shared file browser UI state to hide the dialog and clear the selection. An
 * invisible backdrop Box copies the card row's measured height, which is read back from layout.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.composeColor
import androidx.compose.material.ExperimentalMaterialApi
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedFileDeletion
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.components.DropboxRemoteStorageController
import com.evrinor.memento.common.components.OneDriveRemoteStorageController
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFileItem

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun DeleteActionDialog(fileItemList: Set<MementoFileItem>, onExit: () -> Unit) {
    val fileBrowserUiStateMutable = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // The remembered holder comes from the file browser's local providers, so the copy assigned on
    // confirm is seen by the rest of the browser.
    var fileBrowserUiState by remember { fileBrowserUiStateMutable }

    val processAction = communicator()

    // This height is in pixels, not dp. It is 0 on the first composition and is filled in by
    // onGloballyPositioned once the card row has been laid out.
    var boxHeight by remember { mutableStateOf(0) }

    // A single item is titled by its own name. For three items the title is selectedItems("3").
    val deleteTitle = if (fileItemList.size == 1) {
        fileItemList.first().name
    } else {
        MementoStrings.mementoFileBrowserScreenStrings.selectedItems(fileItemList.size.toString())
    }

    // One cloud-backed item is enough to switch the whole dialog to trash-only. For example, one
    // Dropbox file selected with two other files still hides the permanent-delete checkbox.
    val isDropboxOrOneDrive = fileItemList.any {
        it.storageController is DropboxRemoteStorageController || it.storageController is OneDriveRemoteStorageController
    }

    // The default is false, so an untouched dialog always moves items to trash.
    var permanentlyDelete by remember { mutableStateOf(false) }
    // This label is the dialog header and the confirm button text. Both handlers that toggle
    // permanentlyDelete also reassign it, and no other code changes it.
    var actionText by remember {
        mutableStateOf(
            MementoStrings.mementoFileBrowserScreenStrings.moveToTrash
        )
    }

    // Background Scrim
    Box(
        Modifier
            .height(with(LocalDensity.current) { boxHeight.toDp() })
            .clickable(enabled = false) { }
            .clip(ShapeUtil.roundedCornerShape)
    )
    // The Card draws after the backdrop Box and so sits above it.
    Card(Modifier.padding(horizontal = 24.dp), elevation = 6.dp) {

        // IntrinsicSize.Min makes the row as tall as its content, so the accent Canvas, which uses
        // fillMaxHeight, stretches to the full column height. It never drops below 48dp.
        Row(
            modifier = Modifier
                .width(400.dp)
                .height(IntrinsicSize.Min)
                .background(MaterialTheme.colors.surface)
                .onGloballyPositioned {
                    // The measured height feeds the backdrop Box, which recomposes to the same
                    // pixel height.
                    boxHeight = it.size.height
                }
        ) {
            Canvas(
                modifier = Modifier
                    .defaultMinSize(minHeight = 48.dp)
                    .fillMaxHeight()
                    .width(8.dp)
                    .graphicsLayer(alpha = 0.99f)
            ) { // alpha below 1 renders into an offscreen layer, which the blend modes rely on
                // This fills the whole 8dp strip with the error color.
                drawRoundRect(
                    color = EvriNorColors.Error500.composeColor(),
                    size = size,
                    blendMode = BlendMode.Overlay
                )

                // SrcOut over the right half keeps the new color only where nothing was drawn and
                // clears what was there. This erases the red from x = 4dp onward, so only a 4dp
                // red bar remains on the left.
                drawRect(
                    color = EvriNorColors.Shade100.composeColor(),
                    topLeft = Offset(size.width / 2, 0f),
                    size = size,
                    blendMode = BlendMode.SrcOut
                )

            }

            Column(
                Modifier.padding(start = 28.dp, end = 24.dp, top = 24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The header text switches between the move-to-trash and delete wording as the
                    // checkbox changes.
                    Text(
                        text = actionText,
                        style = EvriNorTextStyles.h5,
                        color = EvriNorColors.Error700.composeColor(),
                    )
                    Image(
                        EvriNorDrawables.exitIcon.asPainter(),
                        contentDescription = EvriNorDrawables.exitIcon.description(),
                        modifier = Modifier.align(Alignment.CenterVertically)
                            .clickable {
                                // The exit icon only calls onExit. It sends no deletion and leaves
                                // fileBrowserUiState untouched.
                                onExit()
                            },
                        colorFilter = ColorFilter.tint(EvriNorColors.Shade900.composeColor())
                    )
                }

                // Cloud-backed selections get a trash-only question. Other selections are asked to
                // choose between trash and delete.
                Text(
                    modifier = Modifier.padding(vertical = 16.dp),
                    text = if (isDropboxOrOneDrive) MementoStrings.mementoFileBrowserScreenStrings.moveToTrashQuestion else MementoStrings.mementoFileBrowserScreenStrings.moveToTrashOrDelete, style = EvriNorTextStyles.body)
                Row(
                    modifier = Modifier
                        .clip(ShapeUtil.roundedCornerShape)
                        .background(EvriNorColors.Shade200.composeColor())
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // This chip shows the name of the single item, or the selected-items count.
                    Text(deleteTitle, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // The whole checkbox row is left out of composition for cloud selections, so
                // permanentlyDelete stays false for them.
                if (isDropboxOrOneDrive.not()) {
                    val interactionSource = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier
                            .clickable(interactionSource, null) {
                                permanentlyDelete = !permanentlyDelete
                                // Inside this branch isDropboxOrOneDrive is false, so the label
                                // follows permanentlyDelete alone, just as in the checkbox
                                // handler.
                                actionText = if (permanentlyDelete && isDropboxOrOneDrive.not()) {
                                    MementoStrings.mementoFileBrowserScreenStrings.delete
                                } else {
                                    MementoStrings.mementoFileBrowserScreenStrings.moveToTrash
                                }
                            }
                            .padding(top = 16.dp)
                            .height(24.dp)
                            .fillMaxWidth(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Turning off minimum touch-target enforcement lets the Checkbox fit the
                        // fixed 24dp row instead of being padded to the default interactive size.
                        CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                            // The checkbox reports the new checked value directly, while the row
                            // handler negates the current one. Both end with the flag and label in
                            // sync.
                            Checkbox(
                                checked = permanentlyDelete,
                                onCheckedChange = {
                                    permanentlyDelete = it
                                    actionText = if (permanentlyDelete) {
                                        MementoStrings.mementoFileBrowserScreenStrings.delete
                                    } else {
                                        MementoStrings.mementoFileBrowserScreenStrings.moveToTrash
                                    }
                                },
                                modifier = Modifier.alignByBaseline()
                            )
                        }
                        // The label sits on one line, and text that does not fit overflows visibly
                        // instead of being cut with an ellipsis.
                        Text(
                            text = MementoStrings.mementoFileBrowserScreenStrings.permanentlyDelete,
                            color = EvriNorColors.Shade800.composeColor(),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Visible,
                            maxLines = 1,
                            modifier = Modifier.alignByBaseline()
                        )
                    }
                }
                Row(
                    Modifier.padding(top = 16.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    Row(
                        modifier = Modifier.height(64.dp)
                    ) {
                        // One event is dispatched per item, each carrying the permanentlyDelete
                        // value at click time. After that the dialog closes through the shared
                        // state rather than through onExit. The pending action is set to null and
                        // the selection is replaced by an empty set.
                        Button(
                            onClick = {
                                fileItemList.forEach {
                                    processAction(UserRequestedFileDeletion(it, permanentlyDelete))
                                }
                                fileBrowserUiState =
                                    fileBrowserUiState.copy(
                                        isFileActionDialogVisible = false,
                                        fileActionSelectedToPerform = null,
                                        filesAndFoldersSelected = setOf()
                                    )
                            },
                            modifier = Modifier,
                            colors = ButtonDefaults.buttonColors(backgroundColor = EvriNorColors.Primary500.composeColor())
                        ) {
                            // The button reuses actionText, so it reads the same as the header.
                            Text(actionText)
                        }
                    }
                }
            }
        }
    }
}
