/*
 * Defines the file browser's UI state types and makes each one available to composables as a
 * Compose composition local that holds a MutableState. Screens call the extractor functions to
 * read a state and swap it for a new copy. Each provider's default lambda builds a MutableState
 * with default values. That default is used only when no CompositionLocalProvider above the caller
 * supplies one, so composables share a state only when a common provider sits above them.
 * DragState differs from the other types: its fields are mutable vars, and one instance of it is
 * also held directly on the object.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester

import com.evrinor.common.client.compose.shared.EvriNorAlertDialog
import com.evrinor.memento.client.common.statemachine.storage.FileCategory
import com.evrinor.memento.client.common.statemachine.storage.RequestFileTransferValidation
import com.evrinor.memento.client.common.statemachine.storage.TransferOperationType
import com.evrinor.memento.client.compose.screens.file_browser.FileAction
import com.evrinor.memento.common.components.file_validation.UIFileActionProblem
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable

object FileBrowserLocalProviders {

    /**
     * Every field has a default, so FileBrowserUiState() gives the initial state that the screen
     * provider's default uses. Updates are made by assigning a copy with changed fields.
     */
    data class FileBrowserUiState(
        val isAddStorageWindowVisible: Boolean = false,
        val isFileActionDialogVisible: Boolean = false,
        val isRenameStorageDialogVisible: Boolean = false,
        val isThumbnailViewVisible: Boolean = false,
        val isProblemListWindowVisible: Boolean = false,
        val showDialog: EvriNorAlertDialog? = null,
        val focusedStorageViewIndex: Int = 0,
        val dragAndDropTargetFileColumnIndex: Int? = null,
        val selectedFileOrFolder: String? = null,
        val selectedStorage: String? = null,
        val isRemoveStorageDialogVisible: Boolean = false,
        val lastActionIndexSelectedByUser: Int? = null,
        val destinationFolderForAction: MementoFolder? = null,
        val fileActionSelectedToPerform: FileAction? = null,
        val filesAndFoldersSelected: Set<MementoFileItem>? = null,
        val lastIndexSelectedByUser: Int? = null,
        val disabledFilesAndFolders: Set<MementoFileItem>? = null,
        val showBottomDrawer: Boolean = false,
        val isMultiSelect: Boolean = false,
        val userRequestedDragAndDropMove: Boolean = false,
        val storageUiSettingsMap: Map<String, StorageUiSettings> = mapOf(),
        val storageViewWidth: Map<String, Float> = mapOf(),
        val storageThumbnail: Map<String, String> = mapOf(),
        val transferRequestedWhileOnMetered: RequestFileTransferValidation? = null,
        val permissionForMeteredNetwork: Int? = null,
        val userNotifiedAboutExpensiveSwitchWithId: Int? = null,
        val storageFocusRequesterMap: Map<Int, FocusRequester> = emptyMap(),
        val fuzzySearchOptions: FuzzySearchOptions = FuzzySearchOptions(),
    )

    /**
     * Nested inside FileBrowserUiState, so changing it means copying both the outer state and this
     * object; filterContentDirectly starts as true.
     */
    data class FuzzySearchOptions(
        val filterContentDirectly: Boolean = true,
    )

    /**
     * Store per storage ui settings that need to be retained and are part of it's state
     */
    @Serializable
    data class StorageUiSettings(
        val showHiddenItems: Boolean,
    )


    /**
     * Keeps source problems and action problems in separate lists, both empty by default, next to
     * an operation that stays null until set.
     */
    data class ActionProblemState(
        val sourceProblemList: List<UIFileActionProblem> = listOf(),
        val actionProblemList: List<UIFileActionProblem> = listOf(),
        val operation: TransferOperationType? = null,
    )

    /**
     * Dropdown width and offset start at 0f. Because this is a data class, the stored
     * CoroutineScope takes part in equals and copy like any other field.
     */
    data class SearchUiState(
        val searchDropdownWidth: Float = 0f,
        val offsetForSearchDropDown: Float = 0f,
        val showSearchField: Boolean = false,
        val isSearchFieldEnabled: Boolean = true,
        val showStorageResults: Map<String, Boolean> = mapOf(),
        val searchCoroutineScope: CoroutineScope? = null,
        val showSearchFieldCursor: Boolean = true,
    )

    /**
     * The default is an empty query, no selected storages or categories, and a year range with
     * both ends null.
     */
    data class SearchFilterState(
        val query: String = "",
        val selectedStorages: Set<String> = emptySet(),
        val yearRange: Pair<Int?, Int?> = Pair(null, null),
        val selectedFileCategories: Set<FileCategory> = emptySet(),
    ) {
        // Resets only storages, year range and categories; query stays as it was, so clearing
        // filters keeps the typed search text.
        fun clearFilters(): SearchFilterState {
            return this.copy(
                selectedStorages = emptySet(),
                yearRange = Pair(null, null),
                selectedFileCategories = emptySet()
            )
        }

        // Toggles membership and returns a copy; the original set is left unchanged. Example:
        // toggling A on {A} gives {}, and toggling B on {A} gives {A, B}.
        fun toggleFileCategory(fileCategory: FileCategory): SearchFilterState {
            val oldSelection = selectedFileCategories
            val newSelection = if (oldSelection.contains(fileCategory)) {
                oldSelection - fileCategory
            } else {
                oldSelection + fileCategory
            }
            return this.copy(selectedFileCategories = newSelection)
        }
    }

    /**
     * Changing these vars in place does not assign a new value to the MutableState that holds
     * them, so Compose is not told to recompose for such changes.
     */
    data class DragState(
        var isDragging: Boolean = false,
        var consumed: Boolean = false,
        var draggedTargetFolder: MementoFolder? = null,
    )

    /**
     * This single instance is separate from the DragState that FileBrowserDragStateProvider's
     * default creates, unless a provider supplies this object.
     */
    val dragState = DragState()

    /**
     * If no CompositionLocalProvider supplies a value above the reader, .current falls back to
     * this default MutableState, which is not shared with any provided one.
     */
    val FileBrowserScreenStateProvider: ProvidableCompositionLocal<MutableState<FileBrowserUiState>> =
        compositionLocalOf { mutableStateOf(FileBrowserUiState()) }

    val FileBrowserDragStateProvider: ProvidableCompositionLocal<MutableState<DragState>> =
        compositionLocalOf { mutableStateOf(DragState()) }

    val FileBrowserActionProblemStateProvider: ProvidableCompositionLocal<MutableState<ActionProblemState>> =
        compositionLocalOf { mutableStateOf(ActionProblemState()) }

    val SearchStateProvider: ProvidableCompositionLocal<MutableState<SearchUiState>> =
        compositionLocalOf { mutableStateOf(SearchUiState()) }

    val SearchFilterStateProvider: ProvidableCompositionLocal<MutableState<SearchFilterState>> =
        compositionLocalOf { mutableStateOf(SearchFilterState()) }


    /**
     * Returns the MutableState itself rather than its value, so callers can both read it and
     * assign a new state. It can only be called from a composable.
     */
    @Composable
    fun fileBrowserUiStateExtractor() = FileBrowserScreenStateProvider.current

    @Composable
    fun fileBrowserDragStateExtractor() = FileBrowserDragStateProvider.current

    @Composable
    fun fileBrowserActionProblemStateExtractor() = FileBrowserActionProblemStateProvider.current

    @Composable
    fun searchUiStateExtractor() = SearchStateProvider.current

    @Composable
    fun searchFilterStateExtractor() = SearchFilterStateProvider.current
}
