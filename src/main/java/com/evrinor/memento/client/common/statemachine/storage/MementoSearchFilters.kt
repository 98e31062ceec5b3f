/*
 * Serializable value holding search filter choices; empty sets and null year bounds are the
 * defaults.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class MementoSearchFilters(
    val selectedStorageIds: Set<String> = emptySet(),
    val yearRange: Pair<Int?, Int?> = null to null,
    val fileCategories: Set<FileCategory> = emptySet()
)
