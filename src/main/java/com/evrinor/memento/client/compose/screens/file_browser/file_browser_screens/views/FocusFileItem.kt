/*
 * Moves focus to one row of the file list: it scrolls the lazy column there, makes that item the
 * only selection, clears the fuzzy search and its results, then focuses the column. The same index
 * addresses both the lazy column and indentedPresentableFileItems, so the two lists must line up.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.evrinor.common.client.compose.util.composeLogger
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

suspend fun focusFileItem(
    index: Int,
    fileLazyColumnState: LazyListState,
    columnFocusRequester: FocusRequester,
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    indentedPresentableFileItems: MutableState<List<Pair<Int, PresentableFileItemNode>>>,
    fuzzySearchString: MutableState<String>,
    fuzzySearchFilteredFileList: MutableState<List<Pair<Int, String>>>
) {
    composeLogger.debug("scrolling to $index")
    fileLazyColumnState.scrollToItem(index)
    // The state is read after scrolling finishes, and copy keeps every field except the selection.
    val uiState = fileBrowserUiState.value
    // The focused item is either a file or, failing that, a folder
    val item = (indentedPresentableFileItems.value[index].second.mementoFileItem as? MementoFile)
        ?: (indentedPresentableFileItems.value[index].second.mementoFileItem as MementoFolder)
    fileBrowserUiState.value = uiState.copy(
        filesAndFoldersSelected = setOf(item)
    )
    fuzzySearchString.value = ""
    fuzzySearchFilteredFileList.value = emptyList()
    // Focus is requested last, after the search state is cleared.
    columnFocusRequester.requestFocus()
}
