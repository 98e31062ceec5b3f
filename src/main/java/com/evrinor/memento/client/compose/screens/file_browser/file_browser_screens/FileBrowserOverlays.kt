/*
 * Composes every overlay from two sources: the state machine's UserFileStorageState and the local
 * UI states taken from FileBrowserLocalProviders. Each overlay is guarded by its own flag or
 * nullable field and is composed in the order written here. User answers go back either as actions
 * through the communicator or as copies written into the UI state. chooseFileAction is the entry
 * point that sets the flags the action dialog and the multi-select bar check.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.memento.client.common.statemachine.storage.MeteredPermissionDenied
import com.evrinor.memento.client.common.statemachine.storage.MeteredPermissionGranted
import com.evrinor.memento.client.common.statemachine.storage.RemoveItemMetadata
import com.evrinor.memento.client.common.statemachine.storage.UserCanceledNavigateToSearchResult
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.compose.screens.file_browser.DragAndDropAlertDialog
import com.evrinor.memento.client.compose.screens.file_browser.DraggedItem
import com.evrinor.memento.client.compose.screens.file_browser.FileAction
import com.evrinor.memento.client.compose.screens.file_browser.MultiSelectBar
import com.evrinor.memento.client.compose.screens.file_browser.ShowAddNewStorageDialog
import com.evrinor.memento.client.compose.screens.file_browser.action_problem.ShowActionProblemDialog
import com.evrinor.memento.client.compose.screens.file_browser.action_problem.ShowTransferListProblemDialog
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.ExpensiveTransferDialog
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.RemoveStorageAlertDialog
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.ShowActionDialog
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.ShowRenameStorageDialog
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.ShowThumbnail
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components.FileItemInfo
import com.evrinor.memento.client.compose.screens.file_browser.rename_or_create_folder_problem.ShowRenameOrCreateFolderProblemDialog
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchAndResultsCard
import com.evrinor.memento.client.compose.screens.file_browser.search.NavigatingToResultCard
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchAndResultsCards
import com.evrinor.memento.common.components.file_validation.FileAndFolderWithSameName
import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import com.evrinor.memento.common.components.file_validation.FilesWithSameName
import com.evrinor.memento.common.components.file_validation.FoldersWithSameName
import com.evrinor.memento.common.components.file_validation.NameHasForbiddenCharacters
import com.evrinor.memento.common.components.file_validation.NameHasForbiddenEndingCharacters
import com.evrinor.memento.common.components.file_validation.NameIsForbidden
import com.evrinor.memento.common.components.file_validation.SameNameDifferentCapitalisationNotAllowed
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * What the browser draws over its storages, each while the state asks for it: the dragged items,
 * the multi-select bar, an item's details, the search card, the dialog of the chosen file action,
 * the storage dialogs (add, rename, remove), a thumbnail, the drop confirmation, transfer and
 * naming problems, the metered-network question and any alert.
 */
@Composable
internal fun FileBrowserOverlays(
    storageState: State<UserFileStorageState>,
    maxWidth: Dp,
    maxHeight: Dp,
    isLargeScreen: Boolean,
    showSearchDialogMutableState: MutableState<Boolean>,
) {
    // The action sink for the overlays that answer to the state machine.
    val processAction = communicator()
    val fileBrowserUiState = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // uiState and state are read once per composition. The handlers that write use
    // fileBrowserUiState.value again, so they copy the latest value rather than this snapshot.
    val uiState = fileBrowserUiState.value
    val state = storageState.value
    // A null selection becomes an empty set, so the overlays below always get a set.
    val selected = uiState.filesAndFoldersSelected ?: emptySet()
    val searchUiState = FileBrowserLocalProviders.searchUiStateExtractor()
    // indexOf gives -1 for an id that is not listed, and coerceAtLeast(0) turns that into the
    // first column. With ids [a,b,c], "b" gives 1 and "x" gives 0.
    val scrollToStorage = { storageId: String ->
        fileBrowserUiState.value = fileBrowserUiState.value.copy(
            focusedStorageViewIndex = state.availableStorageIds.indexOf(storageId).coerceAtLeast(0)
        )
    }

    // The drag state comes from its own provider, not from uiState.
    if (FileBrowserLocalProviders.fileBrowserDragStateExtractor().value.isDragging) {
        DraggedItem(maxWidth, maxHeight, selected)
    }
    if (uiState.isMultiSelect) {
        MultiSelectBar(isLargeScreen)
    }
    // Shown while a metadata response is present; its close callback sends RemoveItemMetadata.
    state.itemMetadataResponse?.let { FileItemInfo(it, isLargeScreen) { processAction(RemoveItemMetadata) } }
    // The dropdown under the top bar's search field; its top-right button enlarges it to the large
    // card, which has a query field of its own while the top bar's is disabled.
    if (!searchUiState.value.isSearchFieldEnabled) {
        // 56dp is the height of FileBrowserTopBar, so the card starts just under the bar. A result
        // click re-enables the top field and clears the dropdown flag; dismissing only re-enables
        // the field.
        Box(modifier = Modifier.fillMaxSize().padding(top = 56.dp)) {
            SearchAndResultsCards(
                state.filteredSearchResults,
                state.individualStorageStates,
                scrollToStorage = scrollToStorage,
                searchResultClicked = {
                    searchUiState.value = searchUiState.value.copy(isSearchFieldEnabled = true)
                    showSearchDialogMutableState.value = false
                },
                dismissClicked = { searchUiState.value = searchUiState.value.copy(isSearchFieldEnabled = true) },
            )
        }
    } else if (showSearchDialogMutableState.value) {
        // Reached only while the top field is enabled and the flag is set. The dropdown is
        // centred, at half the width on a large screen and full width otherwise.
        Box(modifier = Modifier.fillMaxSize().padding(top = 56.dp), contentAlignment = Alignment.TopCenter) {
            Box(modifier = Modifier.fillMaxWidth(if (isLargeScreen) 0.5f else 1f)) {
                // The upper-right button disables the top field, which on the next composition
                // takes the branch above and shows the large card instead.
                SearchAndResultsCard(
                    state.filteredSearchResults,
                    state.individualStorageStates,
                    isInDropdown = true,
                    scrollToStorageFromSearch = scrollToStorage,
                    searchResultClicked = { showSearchDialogMutableState.value = false },
                    upperRightButtonClicked = { searchUiState.value = searchUiState.value.copy(isSearchFieldEnabled = false) },
                )
            }
        }
    }
    // While a search result's folders open: the loading card over a backdrop, so that its light
    // close icon shows; the icon stops the opening.
    if (state.isNavigatingToSearchResult) {
        // The backdrop is Primary900 at 70% alpha, drawn before the card.
        DialogBackground(EvriNorColors.Primary900.composeColor().copy(alpha = 0.7f))
        NavigatingToResultCard(isLargeScreen) { processAction(UserCanceledNavigateToSearchResult) }
    }
    // Needs both flags: chooseFileAction sets them together, and the dialog's exit icon clears the
    // action.
    if (uiState.isFileActionDialogVisible && uiState.fileActionSelectedToPerform != null) {
        ShowActionDialog(storageState, fileBrowserUiState, getActionDialogSizeModifier(maxWidth, maxHeight))
    }
    if (uiState.isAddStorageWindowVisible) {
        ShowAddNewStorageDialog(fileBrowserUiState)
    }
    // The storage id is resolved against individualStorageStates. An id missing from that map
    // hides the rename and remove dialogs even when their flags are set.
    val targetStorage = uiState.selectedStorage?.let { state.individualStorageStates[it] }
    if (uiState.isRenameStorageDialogVisible && targetStorage != null) {
        ShowRenameStorageDialog(targetStorage.storageId, targetStorage.storageMementoName, fileBrowserUiState)
    }
    if (uiState.isRemoveStorageDialogVisible && targetStorage != null) {
        RemoveStorageAlertDialog(targetStorage.storageId, targetStorage.storageMementoName)
    }
    // Shown only when exactly one item is selected and it is a MementoFile; a folder or several
    // items show nothing.
    if (uiState.isThumbnailViewVisible) {
        (selected.singleOrNull() as? MementoFile)?.let { ShowThumbnail(fileBrowserUiState, state, it, isLargeScreen, maxWidth) }
    }
    // Needs the drop request and a destination folder. The dialog is told to ask about metered
    // data whenever isNetworkMeteredAndId is non-null.
    if (uiState.userRequestedDragAndDropMove) {
        uiState.destinationFolderForAction?.let { DragAndDropAlertDialog(selected, it, askForMeteredPermissionAfterAccept = state.isNetworkMeteredAndId != null) }
    }
    // One transfer at a time: its source problems as a list to cancel, else its clashes in the
    // target, each asking in turn for a solution.
    state.sourceProblemMap.entries.firstOrNull()?.let { (key, problems) -> ShowTransferListProblemDialog(key, problems, isSource = true) }
        ?: state.transferProblemMap.entries.firstOrNull()?.let { (key, problems) ->
            problems.transferProblems.firstOrNull { it.problemSolution == null }?.let { ShowActionProblemDialog(key, it) }
        }
    // Only the first entry is shown, with all of its problems in one dialog, one text per line;
    // two problems give two lines joined by "\n".
    state.renameOrCreateFolderProblemMap.entries.firstOrNull()?.let { (key, problems) ->
        ShowRenameOrCreateFolderProblemDialog(key, problems.joinToString("\n") { it.text() })
    }
    // The text depends on whether a transfer is already running. Each callback passes its argument
    // on into the granted or denied action.
    state.meteredPermissionRequest?.let { request ->
        val strings = MementoStrings.mementoFileBrowserScreenStrings
        ExpensiveTransferDialog(
            getActionDialogSizeModifier(maxWidth, maxHeight),
            if (request.isRunningTransfer) strings.networkSwitchText else strings.mobileDataTransferText,
            onResume = { processAction(MeteredPermissionGranted(it)) },
            onExit = { processAction(MeteredPermissionDenied(it)) }
        )
    }
    // A generic alert taken from the UI state, shown whenever one is set.
    uiState.showDialog?.let { EvriNorAlertDialogComposable(dialog = it) }
}

/** The text a naming problem of a new folder or a rename shows. */
private fun FileOperationProblem.text(): String {
    val strings = MementoStrings.actionProblemsString
    // NameIsForbidden shows the problem's own message. Every type not listed here falls back to
    // the generic problem text.
    return when (this) {
        is NameIsForbidden -> message
        is NameHasForbiddenCharacters -> strings.nameHasForbiddenCharacters(forbiddenCharacters)
        is NameHasForbiddenEndingCharacters -> strings.nameHasForbiddenEndingCharacters(forbiddenEndingCharacters)
        is SameNameDifferentCapitalisationNotAllowed -> strings.itemWithSameNameDifferentCapitalisationExists
        is FilesWithSameName -> strings.itemWithSameNameExists
        is FoldersWithSameName -> strings.folderWithSameNameExists
        // The item already there is the source: a file or a folder.
        is FileAndFolderWithSameName -> if (source is MementoFolder) strings.folderWithSameNameExists else strings.fileWithSameNameExists
        else -> MementoStrings.mementoFileBrowserScreenStrings.seemsToBeAProblem
    }
}

/**
 * Picking an action in the menu or the bottom drawer: multi-select switches the mode, any other
 * action opens its dialog for the selection.
 */
internal fun chooseFileAction(fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>, action: FileAction) {
    // MULTI_SELECT turns the mode on and leaves the dialog hidden. Any other action shows the
    // dialog and switches multi-select off: MOVE gives visible true and multi-select false. The
    // action is stored in both cases.
    val isMultiSelect = action == FileAction.MULTI_SELECT
    fileBrowserUiState.value = fileBrowserUiState.value.copy(
        isFileActionDialogVisible = !isMultiSelect,
        fileActionSelectedToPerform = action,
        isMultiSelect = isMultiSelect
    )
}
