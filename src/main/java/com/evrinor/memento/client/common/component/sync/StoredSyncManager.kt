package com.evrinor.memento.client.common.component.sync

import com.evrinor.common.architecture.Component
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.memento.common.usecase.user.ClientConfiguration
import com.evrinor.memento.common.usecase.user.MementoUserSyncState

/**
 * Keeps the last general sync state read from the memento server, with the hash of its stored
 * form, and the client configuration it carries.
 */
interface StoredSyncManager : Component {
    fun getStoredConfiguration(): ClientConfiguration?
    fun updateStoredConfiguration(clientConfiguration: ClientConfiguration)
    fun updateStoredSync(mementoUserSyncState: MementoUserSyncState, hash: HashedData)
    fun getLastStoredSync(): Pair<MementoUserSyncState?, HashedData?>
    fun reset()
}
