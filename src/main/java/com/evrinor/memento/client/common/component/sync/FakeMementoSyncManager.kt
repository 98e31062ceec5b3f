/*
 * Keeps the last sync state and its hash in memory, so nothing outlives this instance, and follows
 * the same `StoredSyncManager` contract as the persisted manager. `updateStoredSync` sets both
 * fields together, `reset` clears both, and `getLastStoredSync` returns them as one pair.
 * `updateStoredConfiguration` needs an earlier `updateStoredSync`, because it throws while the
 * state is null.
 */
package com.evrinor.memento.client.common.component.sync

import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.memento.common.usecase.user.ClientConfiguration
import com.evrinor.memento.common.usecase.user.MementoUserSyncState

class FakeMementoSyncManager: StoredSyncManager {
    private var syncState: MementoUserSyncState? = null
    private var syncStateHash: HashedData? = null

    override fun getStoredConfiguration(): ClientConfiguration? {
        return syncState?.configuration
    }

    /**
     * This method should only be used when sync is complete, it throws [RuntimeException] if [syncState] is
     * null.
     */
    override fun updateStoredConfiguration(clientConfiguration: ClientConfiguration) {
        if (syncState == null) {
            throw RuntimeException("Client configuration update attemped when sync state is null")
        }
        // Only the configuration inside the state is replaced, and `syncStateHash` keeps the value
        // from the last `updateStoredSync`.
        syncState =  syncState?.copy(configuration = clientConfiguration)
    }

    override fun updateStoredSync(mementoUserSyncState: MementoUserSyncState, hash: HashedData) {
        syncState = mementoUserSyncState
        syncStateHash = hash
    }

    override fun getLastStoredSync(): Pair<MementoUserSyncState?, HashedData?> {
        return Pair(syncState, syncStateHash)
    }

    override fun reset() {
        syncState = null
        syncStateHash = null
    }



}
