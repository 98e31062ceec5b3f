/*
 * Serializable FileStorageAction carrying the sort order, view type and hidden-item flag for the
 * storage named by storageId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.SortBy
import kotlinx.serialization.Serializable

/**
 * showHiddenItems defaults to false, so both constructors and decoded input may omit it.
 */
@Serializable
data class UserSelectedFileSortType(
    val storageId: String,
    val viewType: FileViewType,
    val showHiddenItems: Boolean = false,
    val sortType: SortBy,
): FileStorageAction()
