package com.evrinor.memento.client.common.storage

import com.evrinor.memento.client.common.statemachine.storage.AddingRemoteStorageOperation
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenSync
import com.evrinor.memento.client.common.statemachine.storage.StorageSyncedChange
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * Two devices of one user; each keeps its files under a home folder of its own.
 */
@Timeout(180)
class StorageSyncTest {
    @Test
    fun aNewDeviceSeesTheFirstOnesAccountAuthorizesItAndFinishesOnboarding() = runBlocking {
        // Both machines are built before either works: building one resets the JSON that every
        // machine's state diffs use, until its sub-machines are registered.
        val laptop = StorageTestDevice.start("laptop")
        val phone = StorageTestDevice.start("phone")
        laptop.register("bob@example.com")
        laptop.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.GOOGLE_GDRIVE, "bob@example.com"))
        val id = laptop.storage { it.availableStorageIds.isNotEmpty() }.availableStorageIds.single()

        laptop.link(phone)
        val change = phone.storage { state -> state.syncedChangesToReview.any { (it as StorageSyncedChange).mementoRemoteStorageId == id } }
            .syncedChangesToReview.single() as StorageSyncedChange
        assertEquals(StorageSyncedChange.ChangeType.ADDED, change.changeType)
        assertEquals(true, change.userActionRequired)

        phone.send(RequestOAuthTokenSync(id, change.storageProviderCredentials))
        val state = phone.storage { id in it.availableStorageIds }
        assertEquals(SupportedStorageProviderType.GOOGLE_GDRIVE, state.individualStorageStates[id]!!.supportedStorageProvider)
        phone.memento { it.onboardingDone }
        phone.identity { it.addingDeviceState == null }
        assertEquals(laptop.machine.remoteStorageProvider.getCurrentRecordsHash(), phone.machine.remoteStorageProvider.getCurrentRecordsHash())
    }

    @Test
    fun aNewDeviceAddingTheFirstOnesAccountTakesItsRecordAndEndsTheAdding() = runBlocking {
        val laptop = StorageTestDevice.start("laptop-2")
        val phone = StorageTestDevice.start("phone-2")
        laptop.register("carol@example.com")
        laptop.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.GOOGLE_GDRIVE, "carol@example.com"))
        val id = laptop.storage { it.availableStorageIds.isNotEmpty() }.availableStorageIds.single()
        laptop.link(phone)
        phone.storage { state -> state.syncedChangesToReview.any { (it as StorageSyncedChange).mementoRemoteStorageId == id } }
        // Added on the phone too, the account takes the server's record, and its entry in "What's going on?" ends.
        phone.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.GOOGLE_GDRIVE, "carol@example.com"))
        val state = phone.storage { id in it.availableStorageIds }
        assertTrue(state.operations.runningOperations().none { it is AddingRemoteStorageOperation })
    }
}
