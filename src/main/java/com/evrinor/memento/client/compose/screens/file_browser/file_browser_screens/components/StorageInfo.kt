/*
 * Draws the header bar for one storage in the file browser: its logo and name on the left, and the
 * back, refresh and overflow-menu controls on a slanted coloured panel on the right.
 * setStorageImage maps a storage controller's concrete type to a logo, the kind of drawable
 * StorageInfo takes as storageImage. User choices leave StorageInfo in three ways: actions sent
 * through processAction, callbacks from the caller (triggerRefresh, selectedItem), and writes to
 * the provided file-browser UI state for dialogs and per-storage settings. Its own remembered
 * state is only whether the menu is open and the current hidden-files toggle.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedHideHiddenFiles
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowHiddenFiles
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedBackForListView
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedFileViewType
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.MementoTheme
import com.evrinor.memento.client.compose.screens.file_browser.BottomDrawerAndActionMenuItem
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.StorageUiSettings
import com.evrinor.memento.client.compose.screens.file_browser.util.getDrawableAndName
import com.evrinor.memento.common.components.DropboxRemoteStorageController
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.GoogleRemoteStorageController
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.components.LocalStorageController
import com.evrinor.memento.common.components.OneDriveRemoteStorageController
import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors

/**
 * Chooses a logo by the controller's runtime type with `is` checks, so a subclass of one of these
 * controllers gets that controller's logo.
 */
fun setStorageImage(remoteStorageController: StorageController?): EvriNorDrawable =
    when (remoteStorageController) {
        is GoogleRemoteStorageController -> MementoDrawables.googleDriveLogoSvg
        is OneDriveRemoteStorageController -> MementoDrawables.onedriveLogo
        is DropboxRemoteStorageController -> MementoDrawables.dropboxLogo
        is LocalStorageController -> MementoDrawables.hardDiskIcon
        else -> {
            // This branch also covers a null controller and any other StorageController subtype,
            // so they get the same hard-disk icon as local storage.
            MementoDrawables.hardDiskIcon
        }
    }

/**
 * The caller supplies selectedItem as a lambda, not a value, so the item is read when a view-type
 * entry is clicked rather than when the bar is composed. The caller also supplies triggerRefresh,
 * which this code only calls and never sends as an action.
 */
@Composable
fun StorageInfo(
    individualStorageState: IndividualStorageState,
    storageImage: EvriNorDrawable,
    isLocalStorage: Boolean = false,
    selectedItem: () -> PresentableFileItemNode,
    triggerRefresh: () -> Unit
) {
    // Controls whether the overflow menu is composed. The three-dots icon sets it to true.
    // Dismissing the menu and every menu item set it back to false.
    var isExpanded by remember {
        mutableStateOf(false)
    }

    val processAction = communicator()
    // A delegated var, so reading it gives the current provided UI state and assigning a copy
    // writes the change back through rememberProvidedState. The menu items below use this to open
    // dialogs and record hidden-file settings.
    var fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }

    // This starts from the storage's setting in the state machine. Only the hidden-files menu item
    // below flips it. It decides both the label shown and which request is sent.
    var showHidden by remember {
        // remember has no key here, so once the bar is composed, later changes to
        // individualStorageState.showHiddenFiles do not reset this value.
        mutableStateOf(individualStorageState.showHiddenFiles)
    }


    // Read once per composition and captured by every click handler, so each action and UI-state
    // change targets the storage this bar shows.
    val storageId = individualStorageState.storageId

    // The outer bar is a fixed 56dp high. SpaceBetween pushes the name block to the left edge and
    // the control panel to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {

        // The logo and name take 60% of the bar's width. For example, on a 400dp-wide bar that is
        // 240dp, and the rest is left for the control panel.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The icon is 40% of the bar's height, about 22.4dp of the 56dp, and has 16dp padding
            // before it and 8dp after it.
            Image(
                painter = storageImage.asPainter(),
                contentDescription = storageImage.description(),
                modifier = Modifier
                    .fillMaxHeight(0.4f)
                    .padding(start = 16.dp, end = 8.dp)
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {


                // The name is kept to one line and cut with an ellipsis, so a long storage name
                // cannot wrap and overflow the fixed-height bar.
                Text(
                    text = individualStorageState.storageMementoName,
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = MementoTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1

                )
            }

        }

        // Right-hand part of the bar. Its controls are right-aligned over a drawn background
        // shape.
        Box(
            contentAlignment = Alignment.CenterEnd
        ) {
            Box(
                modifier = Modifier
                    .then(other = Modifier),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Drawn before the Row below, so the slanted shape sits behind the back, refresh
                // and menu icons.
                Canvas(
                    modifier = Modifier.fillMaxSize(),
                    onDraw = {
                        val canvasWidth = this.size.width
                        val canvasHeight = this.size.height


                        val trapezoid = Path().apply {
                            // The points are in canvas pixels. Only the bottom-left corner is
                            // moved inward, by 30px, which gives the panel its slanted left edge.
                            moveTo(x = 0f, y = 0f)    // first point
                            lineTo(x = canvasWidth, y = 0f)    // second point
                            lineTo(x = canvasWidth, y = canvasHeight)    // third point
                            // For example, on a 200x56 canvas the top edge runs from x 0 to 200
                            // and the bottom edge from x 30 to 200.
                            lineTo(x = 30f, y = canvasHeight)    // fourth point
                            // Returns to the start point before close(), so the left slant runs
                            // from (30, height) back up to (0, 0).
                            lineTo(x = 0f, y = 0f)    // back to the first point
                            close()
                        }

                        drawPath(
                            path = trapezoid,
                            color = MementoColors.Primary300.composeColor()
                        )

                    }
                )


                // Keeps 16dp between the icons and the panel's left and right edges.
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End,
                ) {

                    // Lays out the icons from right to left as overflow menu, refresh, then back
                    // when it is shown. Each icon is 40% of the available height.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        // The back arrow appears only for the LIST and GRID view types. For any
                        // other FileViewType this branch adds nothing, and back navigation is not
                        // offered from this bar.
                        if (individualStorageState.fileViewType == FileViewType.LIST || individualStorageState.fileViewType == FileViewType.GRID) {
                            // The click sends a back request for this storage only. The current
                            // item is not passed, unlike a view-type change.
                            Image(
                                painter = MementoDrawables.back.asPainter(),
                                contentDescription = MementoDrawables.back.description(),
                                modifier = Modifier
                                    .fillMaxHeight(0.4f)
                                    .padding(end = 16.dp)
                                    .clickable(
                                        onClick = {
                                            processAction(UserSelectedBackForListView(storageId))
                                        }
                                    ),
                            )
                        }
                        // Refresh goes straight to the caller's callback, with no action sent
                        // through processAction.
                        Image(
                            painter = MementoDrawables.refresh.asPainter(),
                            contentDescription = MementoDrawables.refresh.description(),
                            modifier = Modifier
                                .fillMaxHeight(0.4f)
                                .padding(end = 16.dp)
                                .clickable(
                                    onClick = {
                                        triggerRefresh()
                                    }
                                ),
                        )
                        // The icon and its menu share a Column, so the menu is placed from the
                        // icon's position.
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // A click only opens the menu. No action is sent until an item inside
                            // it is chosen.
                            Image(
                                painter = MementoDrawables.threeCircles.asPainter(),
                                contentDescription = MementoDrawables.threeCircles.description(),
                                modifier = Modifier
                                    .fillMaxHeight(0.4f)
                                    .clickable(
                                        onClick = {
                                            isExpanded = true
                                        }
                                    )
                            )
                            // The whole menu is left out of composition while it is closed.
                            // DropdownMenu's expanded argument is therefore always true whenever
                            // it is composed.
                            if (isExpanded) {
                                // Shifts the menu 120dp left and 8dp down from the icon, so it
                                // opens toward the middle of the bar instead of past its right
                                // edge.
                                Box(
                                    modifier = Modifier
                                        .offset(x = (-120).dp, y = 8.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    DropdownMenu(
                                        expanded = isExpanded,
                                        onDismissRequest = {
                                            isExpanded = false
                                        }
                                    ) {
                                        // Heading for the list of view types that follows.
                                        Text(
                                            text = MementoStrings.mementoFileBrowserScreenStrings.switchTo,
                                            modifier = androidx.compose.ui.Modifier.padding(start = 18.dp),
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.W300
                                        )
                                        // Offers every FileViewType except the current one. For
                                        // example, if the storage is showing GRID, each other
                                        // entry is listed and GRID is skipped.
                                        FileViewType.entries.forEach {
                                            val (drawable, name) = getDrawableAndName(it)
                                            if (individualStorageState.fileViewType != it) {
                                                // The menu closes first, then the action carries the
                                                // storage id, the chosen type and the item returned
                                                // by selectedItem at click time.
                                                BottomDrawerAndActionMenuItem(
                                                    drawable, name,
                                                    onClick = {
                                                        isExpanded = false
                                                        processAction(
                                                            UserSelectedFileViewType(
                                                                storageId,
                                                                it,
                                                                selectedItem()
                                                            )
                                                        )
                                                    }
                                                )
                                            }
                                        }
                                        // Separates the view-type choices from the storage actions
                                        // below it.
                                        Divider(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(all = 8.dp)
                                                .height(2.dp),
                                        )
                                        // Only sets flags in the shared UI state: it marks this
                                        // storage as selected and makes the rename dialog visible.
                                        // No action is sent from here.
                                        BottomDrawerAndActionMenuItem(
                                            MementoDrawables.rename,
                                            MementoStrings.mementoFileBrowserScreenStrings.rename,
                                            onClick = {
                                                isExpanded = false
                                                fileBrowserUiState =
                                                    fileBrowserUiState.copy(
                                                        isRenameStorageDialogVisible = true,
                                                        selectedStorage = storageId
                                                    )
                                            }
                                        )
                                        // Works like rename but raises the remove-storage dialog
                                        // flag. Both copies set selectedStorage, so whichever
                                        // dialog opens knows which storage it is for.
                                        BottomDrawerAndActionMenuItem(
                                            MementoDrawables.signOut,
                                            MementoStrings.mementoFileBrowserScreenStrings.removeStorage,
                                            onClick = {
                                                isExpanded = false
                                                fileBrowserUiState =
                                                    fileBrowserUiState.copy(
                                                        selectedStorage = storageId,
                                                        isRemoveStorageDialogVisible = true
                                                    )
                                            }
                                        )
                                        // The hidden-files item is offered only when the caller
                                        // marks this storage as local.
                                        if (isLocalStorage) {
                                            // The label shows the action that a click will take.
                                            // When hidden files are shown it offers to hide them
                                            // with the closed eye, and otherwise it offers to show
                                            // them with the open eye.
                                            val (drawable, description) = if (showHidden) {
                                                MementoDrawables.eyeClosed to MementoStrings.mementoFileBrowserScreenStrings.hideHidden
                                            } else {
                                                MementoDrawables.eye to MementoStrings.mementoFileBrowserScreenStrings.showHidden
                                            }

                                            // showHidden is flipped first, so the branch below
                                            // sees the new value. For example, false becomes true
                                            // and a show request is sent. The map entry is flipped
                                            // on its own from its stored value, and adding with +
                                            // replaces any existing entry for this storage.
                                            BottomDrawerAndActionMenuItem(
                                                drawable, description,
                                                onClick = {
                                                    isExpanded = false
                                                    showHidden = !showHidden
                                                    // Toggle the stored setting, or start with hidden items shown
                                                    val storageSettings =
                                                        fileBrowserUiState.storageUiSettingsMap[storageId]?.let { entry ->
                                                            entry.copy(!entry.showHiddenItems)
                                                        } ?: StorageUiSettings(true)
                                                    val hiddenFiles =
                                                        fileBrowserUiState.storageUiSettingsMap + (storageId to storageSettings)
                                                    fileBrowserUiState =
                                                        fileBrowserUiState.copy(
                                                            storageUiSettingsMap = hiddenFiles
                                                        )
                                                    if (showHidden) {
                                                        // Sent when the toggle now says hidden files should
                                                        // be visible.
                                                        processAction(
                                                            UserRequestedShowHiddenFiles(
                                                                storageId
                                                            )
                                                        )
                                                    } else {
                                                        // Sent when the toggle now says hidden files should
                                                        // be hidden again.
                                                        processAction(
                                                            UserRequestedHideHiddenFiles(
                                                                storageId
                                                            )
                                                        )
                                                    }

                                                }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
