/*
 * Carries one storage's search results as a serializable FileStorageAction, flagged as local or
 * remote and, by default, as not yet done.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoSearchResult
import kotlinx.serialization.Serializable

@Serializable
data class SearchSuccess(val originalSearchTerm: String,
                         val storageId: String,
                         val results: List<MementoSearchResult>,
                         val isLocalStorage: Boolean,
                         val isSearchDone: Boolean = false) : FileStorageAction() {

    /**
     * Leaves out the results list and isSearchDone.
     */
    override fun toString(): String = "Original search term $originalSearchTerm, storage id $storageId, is local storage $isLocalStorage"
}
