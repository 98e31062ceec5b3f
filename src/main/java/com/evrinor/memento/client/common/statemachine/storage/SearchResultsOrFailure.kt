package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoSearchResult
import kotlinx.serialization.Serializable

//Send this together so we can decide if we are still loading and have feedback to display or if we are done and have results
@Serializable
data class SearchResultsOrFailure(
        val searchResults: List<MementoSearchResult>? = null,
        val isSearchDone: Boolean = false,
        val failureReason: String? = null
)
