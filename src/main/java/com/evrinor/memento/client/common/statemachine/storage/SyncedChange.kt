package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import kotlinx.serialization.Serializable

/** A change synced from another device, shown to the user until dismissed. */
@Serializable
sealed class SyncedChange {
    abstract val dismissed: Boolean
}

/** A storage another device added or removed; an added one needs this device's own token. */
@Serializable
data class StorageSyncedChange(
    val changeType: ChangeType,
    val storageType: String,
    val accountFriendlyName: String,
    val storageMementoName: String,
    val mementoRemoteStorageId: String,
    val storageProviderCredentials: RemoteStorageProviderRecord,
    val userActionRequired: Boolean,
    val tokenAvailable: Boolean,
    override val dismissed: Boolean,
    val errorMessage: String = "",
) : SyncedChange() {
    enum class ChangeType { ADDED, REMOVED }
}
