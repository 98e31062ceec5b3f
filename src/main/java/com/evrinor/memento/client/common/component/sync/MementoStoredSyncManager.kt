/*
 * Stores the sync state and its hash through an `EncryptionPersistor`, with the same contract as
 * the in-memory fake. Each field is a delegated property, so every read and write goes through the
 * `EncryptedWhenStored` delegate that its provider builds, and both start as null.
 * `updateStoredSync` writes both fields and `reset` nulls both. `updateStoredConfiguration` reads
 * the state, throws if it is null, and writes back a copy with only the configuration changed.
 */
package com.evrinor.memento.client.common.component.sync

import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.generated.serialization.versioned.evrinor_crypto.HashedDataDataModelMarkerNullableSerializer
import com.evrinor.generated.serialization.versioned.memento_common.MementoUserSyncStateDataModelMarkerNullableSerializer
import com.evrinor.memento.common.usecase.user.ClientConfiguration
import com.evrinor.memento.common.usecase.user.MementoUserSyncState
import com.evrinor.utils.logging.LoggerFactory

class MementoStoredSyncManager(persistor: EncryptionPersistor): StoredSyncManager {



   /**
    * Kotlin calls the provider's `provideDelegate` once while this property is initialised,
    * passing this instance and the property. The provider casts the given serializer to
    * `KSerializer<MementoUserSyncState?>`, and `initialValue` is what the delegate has before any
    * stored value.
    */
   private var syncState by SyncStateDelegateProvider<MementoUserSyncState, MementoUserSyncState?>(
       persistor = persistor,
       initialValue = { null },
       customSerialization = null,
       specificSerializer = MementoUserSyncStateDataModelMarkerNullableSerializer
   )

    private var syncStateHash by SyncStateHashDelegateProvider<HashedData, HashedData?>(
        persistor = persistor,
        initialValue = { null },
        customSerialization = null,
        specificSerializer = HashedDataDataModelMarkerNullableSerializer
    )


    override fun getStoredConfiguration(): ClientConfiguration? {
        return syncState?.configuration
    }

    /**
     * This method should only be used when sync is complete, it throws [RuntimeException] if [syncState] is
     * null.
     */
    override fun updateStoredConfiguration(clientConfiguration: ClientConfiguration) {
        // Each access to `syncState` goes through the delegate, so this check and the copy below
        // read it separately.
        if (syncState == null) {
            throw RuntimeException("Client configuration update attemped when sync state is null")
        }
        // The whole copied state is written back through the delegate, and `syncStateHash` is left
        // as it was.
        syncState =  syncState?.copy(configuration = clientConfiguration)
    }

    override fun updateStoredSync(mementoUserSyncState: MementoUserSyncState, hash: HashedData) {
        // The state is written before the hash, as two separate writes to the persistor.
        syncState = mementoUserSyncState
        syncStateHash = hash

    }

    override fun getLastStoredSync(): Pair<MementoUserSyncState?, HashedData?> {
        return Pair(syncState, syncStateHash)
    }

    override fun reset() {
        // The nulls are written through the delegates, so clearing goes to the persistor and not
        // only to a local field.
        syncState = null
        syncStateHash = null
    }


    companion object {
        val logger = LoggerFactory.createLogger("MementoClientConfigurationManager")
    }

}
