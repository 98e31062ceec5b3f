package com.evrinor.memento.common.components.google

import kotlinx.serialization.Serializable

/**
 * The storageQuota of Drive's about resource. Drive writes the byte counts as strings; limit is
 * absent for unlimited storage.
 */
@Serializable
data class GoogleStorageQuota(
    val limit: String? = null,
    val usage: String? = null,
    val usageInDrive: String? = null,
    val usageInDriveTrash: String? = null,
)
