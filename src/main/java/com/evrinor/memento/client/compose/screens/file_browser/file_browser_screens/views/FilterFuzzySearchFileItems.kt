/*
 * Filters the indented file list by a fuzzy query and publishes matching items as pairs of list
 * position and slash-separated path, replacing the previous filtered list in one assignment.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.runtime.MutableState
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.compose.screens.file_browser.util.containsSubsequence

internal suspend fun filterFuzzySearchFileItems(
    indentedPresentableFileItems: MutableState<List<Pair<Int, PresentableFileItemNode>>>,
    fuzzySearchString: MutableState<String>,
    fuzzySearchFilteredFileList: MutableState<List<Pair<Int, String>>>
) {
    val filteredFileItems = indentedPresentableFileItems.value
        .mapIndexed { index, pair ->
            index to pair.second
        }
        .filter {
            // Query and name are both lowercased, so matching ignores case.
            containsSubsequence(
                fuzzySearchString.value.lowercase(),
                it.second.mementoFileItem.name.lowercase()
            )
        }
        .map { pair ->
            val index = pair.first
            // Full path of the item, built from its parent folders
            val path = pair.second
                .mementoFileItem
                .mementoPathFromParentFolder()
                .fold(initial = "") { acc, mementoFolder ->
                    "$acc/${mementoFolder.name}"
                }
            // Each folder name is prefixed with a slash, so folders a then b and file c.txt give
            // /a/b/c.txt.
            index to "$path/${pair.second.mementoFileItem.name}"
        }
    fuzzySearchFilteredFileList.value = filteredFileItems
}
