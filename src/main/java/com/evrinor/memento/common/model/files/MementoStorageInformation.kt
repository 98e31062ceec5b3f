package com.evrinor.memento.common.model.files

import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import kotlinx.serialization.Serializable

/**
 * Name, kind and space of a storage. Sizes are in bytes; unlimitedStorage marks a storage with no
 * quota, whose totalSize means nothing. emailId is the account's e-mail where the provider gives
 * one.
 */
@Serializable
data class MementoStorageInformation(
    val displayName: String,
    val driveType: SupportedStorageProviderType,
    val totalSize: ULong,
    val freeSize: ULong,
    val usedSize: ULong,
    val unlimitedStorage: Boolean = false,
    val emailId: String? = null,
)
