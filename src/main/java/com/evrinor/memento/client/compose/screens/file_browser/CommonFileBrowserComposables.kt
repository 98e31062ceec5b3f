/*
 * Compose pieces for the file browser: a floating chip that follows a drag, a dropdown of file
 * actions with its rows, a bottom bar for multi-select mode, and a confirmation dialog for moves
 * made by drag and drop. The pieces share state through FileBrowserLocalProviders. Each one takes
 * the provided MutableState once through rememberProvidedState and writes back copies of it, so
 * its changes reach whatever else reads that state. On large screens MultiSelectBar opens
 * FileActionMenu. That menu builds one BottomDrawerAndActionMenuItem per entry in actionItemList.
 * DragAndDropAlertDialog sends a transfer validation request through communicator.
 */
package com.evrinor.memento.client.compose.screens.file_browser

import kotlin.jvm.internal.Ref
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Card
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.shared.ConfirmationDialog
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogText
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.statemachine.storage.RequestFileTransferValidation
import com.evrinor.memento.client.common.statemachine.storage.TransferOperationType
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.fileItemPositionMatrix
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.ui.MementoColors

/**
 * Draws a 240x40dp chip at the current drag position, with the dragged item's icon and name, or
 * the item count when several items are dragged; maxWidth and maxHeight are used only to place it.
 * The drag position must be non-null while this is composed, because both coordinates are read
 * with !!.
 */
@Composable
fun DraggedItem(maxWidth: Dp, maxHeight: Dp, draggedItems: Set<MementoFileItem>) {
    // Captured on the first composition, so the onDispose below writes to that same state object
    // even if the provider returns another one later.
    var dragState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserDragStateExtractor() }
    // The key is a constant, so the effect starts once when the chip enters composition and
    // disposes once when it leaves. Removing the chip therefore always sets isDragging back to
    // false.
    DisposableEffect(1) {
        onDispose {
            dragState = dragState.copy(isDragging = false)
        }
    }
    // The status bar height is added to the vertical shift, so the chip still lines up with the
    // pointer when the content is drawn under the status bar.
    val topPadding = LocalInsets.current.statusBarPaddingValues.calculateTopPadding()
    // Centre the dragged item on the drag position, shifted up by the status bar and a fixed offset
    val itemPosition = with(LocalDensity.current) {
        // Reading the delegated value during composition recomposes the chip whenever the position
        // changes, and the position is recomputed each time.
        val dragPosition by remember { fileItemPositionMatrix.getDragPositionMutableState() }
        // Worked example at density 2 with maxWidth 360dp, maxHeight 640dp, a 24dp top inset and a
        // drag at (500, 900): x = 500 - 180*2 = 140 and y = 900 - (320 + 48 + 24)*2 = 116.
        Offset(
            dragPosition!!.x - (maxWidth / 2).toPx(),
            dragPosition!!.y - ((maxHeight / 2) + 48.dp + topPadding).toPx(),
        )
    }
    // One item gives its own name with a folder or file icon. Any other count, including zero,
    // gives the localized count text with the folder icon.
    val draggedItemUiElements = if (draggedItems.size == 1) {
        val draggedItem = draggedItems.first()
        val draggedItemType = if (draggedItem is MementoFolder) {
            MementoDrawables.folderIcon
        } else {
            MementoDrawables.fileIcon
        }
        Pair(draggedItem.name, draggedItemType)
    } else {
        Pair(
            MementoStrings.mementoFileBrowserScreenStrings.movingItemsInfo(
                draggedItems.size.toString()
            ), MementoDrawables.folderIcon
        )
    }

    // The translation is set in a graphics layer, so it moves only where the chip is drawn, not
    // its layout slot. zIndex 2f draws it above siblings that have a lower z-index in the same
    // parent.
    val draggedItemsModifier = Modifier
        .graphicsLayer {
            translationX = itemPosition.x
            translationY = itemPosition.y
        }
        .clip(ShapeUtil.roundedCornerShape)
        .width(240.dp)
        .height(40.dp)
        .background(MementoColors.Primary100.composeColor())
        .padding(horizontal = 16.dp)
        .zIndex(2f)
    Row(
        draggedItemsModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = draggedItemUiElements.second.asPainter(),
            contentDescription = draggedItemUiElements.second.description(),
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(end = 16.dp),
            colorFilter = ColorFilter.tint(MementoColors.Primary800.composeColor())
        )
        // A single line with ellipsis keeps long names inside the fixed 240dp width, less the 16dp
        // padding on each side.
        Text(
            text = draggedItemUiElements.first,
            color = MementoColors.Primary800.composeColor(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

// Keeps the state provided on the first composition
@Composable
fun <T> rememberProvidedState(localCompositionProvidedState: @Composable () -> T): T {
    // The provider lambda still runs on every recomposition, but only the value from the first
    // composition is returned.
    val stateMutable = localCompositionProvidedState()
    return remember { stateMutable }
}

/**
 * Each Triple holds an icon, a label and an action, and the list order is the order of the menu
 * rows. The labels are read once, when this top-level value is first initialized.
 */
val actionItemList: List<Triple<EvriNorDrawable, String, FileAction>> = listOf(
    Triple(
        MementoDrawables.multiSelect,
        MementoStrings.mementoFileBrowserScreenStrings.multiSelect,
        FileAction.MULTI_SELECT
    ),
    Triple(
        MementoDrawables.newFolder,
        MementoStrings.mementoFileBrowserScreenStrings.newFolder,
        FileAction.ADD_FOLDER
    ),
    Triple(
        MementoDrawables.copyIcon,
        MementoStrings.mementoFileBrowserScreenStrings.copy,
        FileAction.COPY
    ),
    Triple(
        MementoDrawables.move,
        MementoStrings.mementoFileBrowserScreenStrings.move,
        FileAction.MOVE
    ),
    Triple(
        MementoDrawables.rename,
        MementoStrings.mementoFileBrowserScreenStrings.rename,
        FileAction.RENAME
    ),
    Triple(
        EvriNorDrawables.informationIcon,
        MementoStrings.mementoFileBrowserScreenStrings.itemDetails,
        FileAction.SHOW_DETAILS
    ),
    Triple(
        MementoDrawables.deleteIcon,
        MementoStrings.mementoFileBrowserScreenStrings.delete,
        FileAction.DELETE
    ),
)

/**
 * The DropdownMenu is always expanded, so the caller controls visibility by composing this only
 * while showActionMenu is true, as MultiSelectBar does. The x and y of offset are used directly as
 * dp values.
 */
@Composable
fun FileActionMenu(offset: Offset, showActionMenu: MutableState<Boolean>, clickComesFromEmptySpace: Boolean) {
    // The delegate unwraps to the caller's own MutableState, so isExpanded.value reads and writes
    // the caller's flag. Because it is remembered, the state passed on the first composition is
    // kept.
    val isExpanded by remember { mutableStateOf(showActionMenu) }
    var fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }
    // A null selection is treated as empty, so none of the rules that depend on the selection size
    // apply.
    val filesAndFoldersSelected = fileBrowserUiState.filesAndFoldersSelected ?: setOf()
    val elementsModifier = Modifier
        .offset(offset.x.dp, offset.y.dp)
    Column(
        modifier = elementsModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DropdownMenu(
            expanded = true,
            onDismissRequest = { isExpanded.value = !isExpanded.value },
            modifier = Modifier
                .width(192.dp)
        ) {
            // Example: three items selected, multi-select mode on and the menu opened from empty
            // space. MULTI_SELECT, ADD_FOLDER, RENAME and SHOW_DETAILS are disabled, so only COPY,
            // MOVE and DELETE stay enabled.
            actionItemList.forEach {
                //RENAME might be set to disabled if an empty space is clicked
                var isEnabled = true
                if (filesAndFoldersSelected.size > 1 && (it.third == FileAction.RENAME || it.third == FileAction.ADD_FOLDER || it.third == FileAction.SHOW_DETAILS)) {
                    isEnabled = false
                }
                if (clickComesFromEmptySpace && it.third == FileAction.RENAME) {
                    isEnabled = false
                }
                if (fileBrowserUiState.isMultiSelect && it.third == FileAction.MULTI_SELECT) {
                    isEnabled = false
                }
                BottomDrawerAndActionMenuItem(
                    drawable = it.first,
                    actionName = it.second,
                    isEnabled = isEnabled,
                ) {
                    // Choosing multi-select switches the mode instead of triggering an action
                    val isMultiSelect = it.third == FileAction.MULTI_SELECT
                    // showBottomDrawer is also set to false here, so choosing an action closes the
                    // bottom drawer as well as the menu.
                    fileBrowserUiState = fileBrowserUiState.copy(
                        isFileActionDialogVisible = !isMultiSelect,
                        fileActionSelectedToPerform = it.third,
                        showBottomDrawer = false,
                        isMultiSelect = isMultiSelect
                    )
                    // This toggles the flag rather than setting it to false; because the menu is
                    // composed only while the flag is true, the toggle closes it.
                    isExpanded.value = !isExpanded.value
                }
            }
        }
    }
}

/**
 * A 48dp full-width row used both in the bottom drawer and in the action menu. A disabled row is
 * still shown, but its icon and text are greyed out to Shade500 and clicks are ignored.
 */
@Composable
fun BottomDrawerAndActionMenuItem(
    drawable: EvriNorDrawable,
    actionName: String,
    isEnabled: Boolean = true,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(enabled = isEnabled, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is 24dp high with 16dp of padding on each side, so labels line up across rows.
        Image(
            painter = drawable.asPainter(),
            contentDescription = drawable.description(),
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .height(24.dp)
                .padding(horizontal = 16.dp),
            colorFilter = if (isEnabled) ColorFilter.tint(MementoColors.Shade700.composeColor()) else ColorFilter.tint(
                MementoColors.Shade500.composeColor()
            )
        )
        Text(
            text = actionName,
            modifier = Modifier
                .padding(end = 16.dp),
            color = if (isEnabled) MementoColors.Shade900.composeColor() else MementoColors.Shade500.composeColor(),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * A bottom card showing how many items are selected, with a cancel button and an actions button.
 * On large screens it takes half the width and opens FileActionMenu in place. On other screens it
 * shows a move icon.
 */
@Composable
fun MultiSelectBar(isLargeScreen: Boolean = false) {
    // Local open and closed flag for the action menu. It is passed down by reference, so
    // FileActionMenu and MultiSelectBarTextButton can both change it.
    val showActionMenu = remember { mutableStateOf(false) }
    val fillParentPercent = if (isLargeScreen) 0.5f else 1f
    var fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }
    // The Box fills its parent so that BottomCenter pins the card to the bottom edge. The bottom
    // padding in the card's modifier lifts it above the navigation bar.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        val multiSelectModifier = Modifier
            .fillMaxWidth(fillParentPercent)
            .padding(bottom = LocalInsets.current.navigationBarPaddingValues.calculateBottomPadding())
            .height(52.dp)
        Card(modifier = multiSelectModifier, elevation = 6.dp) {
            Row(
                modifier = Modifier
                    .background(MementoColors.Primary100.composeColor())
                    .fillMaxSize(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val filesAndFoldersSelected =
                    fileBrowserUiState.filesAndFoldersSelected ?: setOf()
                // A null selection shows as (0).
                Text(
                    text = "${MementoStrings.mementoFileBrowserScreenStrings.selected} (${filesAndFoldersSelected.size})",
                    modifier = Modifier
                        .padding(start = 32.dp),
                    color = MementoColors.Shade800.composeColor(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.W500,
                    textAlign = TextAlign.Center
                )

                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel clears the selection and leaves multi-select mode in one copy, so no
                    // recomposition sees the mode off while items are still selected.
                    TextButton(
                        onClick = {
                            fileBrowserUiState = fileBrowserUiState.copy(
                                filesAndFoldersSelected = null,
                                isMultiSelect = false
                            )
                        },
                        modifier = Modifier
                            .padding(end = 40.dp),
                        content = {
                            Text(
                                text = EvriNorStrings.commonStrings.cancel,
                                color = MementoColors.Primary800.composeColor(),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.W500
                            )
                        }
                    )

                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // This onClick always sets showBottomDrawer, on every screen size; only
                        // the button's content changes with isLargeScreen.
                        TextButton(
                            onClick = {
                                fileBrowserUiState = fileBrowserUiState.copy(showBottomDrawer = true)
                            },
                            modifier = Modifier
                                .padding(end = 32.dp),
                            content = {
                                if (!isLargeScreen) {
                                    Image(
                                        painter = MementoDrawables.move.asPainter(),
                                        contentDescription = MementoDrawables.move.description(),
                                        colorFilter = ColorFilter.tint(MementoColors.Primary800.composeColor())
                                    )
                                } else {
                                    // Large screens show the "Actions" label, whose tap opens the action menu.
                                    MultiSelectBarTextButton(isLargeScreen, Ref.ObjectRef<MutableState<Boolean>>().apply { element = showActionMenu })(this)
                                }
                            }
                        )
                        // The menu is composed only while open, because FileActionMenu keeps its
                        // DropdownMenu expanded. The zero offset anchors it to this Column.
                        if (showActionMenu.value && isLargeScreen) {
                            FileActionMenu(
                                offset = Offset(0f, 0f),
                                showActionMenu = showActionMenu,
                                clickComesFromEmptySpace = false
                            )
                        }
                    }

                }
            }
        }
    }
}

/**
 * Asks the user to confirm a drag-and-drop move of source into target. Confirming sends a MOVE
 * RequestFileTransferValidation through the communicator and then clears the state. Cancelling
 * clears the state without sending anything.
 */
@Composable
fun DragAndDropAlertDialog(
    source: Set<MementoFileItem>,
    target: MementoFolder,
    askForMeteredPermissionAfterAccept: Boolean,
) {
    val fileBrowserUiStateMutable = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // The state is read from the provider on every composition, but only the first value is kept,
    // as rememberProvidedState does.
    var fileBrowserUiState by remember { fileBrowserUiStateMutable }
    val dispatcherInstructUiStateUpdateFileOperationParameters = communicator()
    // One item uses its name in the message. Any other count uses the plural message with the
    // count as an unsigned number.
    val text = if(source.size == 1) {
        MementoStrings.mementoFileBrowserScreenStrings.moveExplanation(source.first().name, target.name)
    } else {
        MementoStrings.mementoFileBrowserScreenStrings.moveSeveralItemsExplanation(source.size.toUInt(), target.name)
    }
    val alertDialogText = EvriNorAlertDialogText(
        MementoStrings.mementoFileBrowserScreenStrings.areYouSure,
        text,
        EvriNorStrings.commonStrings.ok,
        EvriNorStrings.commonStrings.cancel
    )
    // Confirming is the only path that sends a request. Every path out of the dialog clears the
    // selection and resets userRequestedDragAndDropMove.
    val onConfirm: () -> Unit = {
        dispatcherInstructUiStateUpdateFileOperationParameters(RequestFileTransferValidation(
            TransferOperationType.MOVE,
            source,
            target,
        ))
        fileBrowserUiState = fileBrowserUiState.copy(
            filesAndFoldersSelected = null,
            userRequestedDragAndDropMove = false
        )
    }
    // Cancelling resets the same two fields as confirming, but without sending the request.
    val onDismiss: () -> Unit = {
        fileBrowserUiState = fileBrowserUiState.copy(
            filesAndFoldersSelected = null,
            userRequestedDragAndDropMove = false
        )
    }
    val evriNorAlertDialog = ConfirmationDialog(
        alertDialogText,
        acceptAction = onConfirm,
        refuseAction = onDismiss
    )
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Tapping the background behind the dialog acts like cancelling. It is declared before the
        // dialog in the Box, so the dialog is drawn on top of it.
        DialogBackground {
            fileBrowserUiState = fileBrowserUiState.copy(
                filesAndFoldersSelected = null,
                userRequestedDragAndDropMove = false
            )
        }
        EvriNorAlertDialogComposable(evriNorAlertDialog)
    }
}
