/*
 * Serializable snapshot of one remote storage's identity, provider and space, plus per-storage
 * view preferences defaulting to a name-sorted descending tree view without hidden files.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import kotlinx.serialization.Serializable

/**
 * Properties with default values may be absent from encoded data, in which case decoding fills in
 * those defaults.
 */
@Serializable
data class IndividualStorageState(
    val storageId: String,
    val storageMementoName: String,
    val supportedStorageProvider: SupportedStorageProviderType,
    val freeSpace: ULong,
    val totalSpace: ULong,
    val fileViewType: FileViewType = FileViewType.TREE,
    val sortBy: SortBy = SortBy.BY_NAME,
    val ordering: Ordering = Ordering.DESCENDING,
    val showHiddenFiles: Boolean = false,
)
