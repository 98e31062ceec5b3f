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
    /**
     * A laptop that adds the user's Google Drive account, then a phone linked to it, and the phone's
     * change for that account. Both machines are built before either works: building one resets the
     * JSON that every machine's state diffs use, until its sub-machines are registered.
     */
    private suspend fun aPhoneLinkedAfterAnAccount(email: String, name: String): Triple<StorageTestDevice, StorageTestDevice, StorageSyncedChange> {
        val laptop = StorageTestDevice.start("laptop$name")
        val phone = StorageTestDevice.start("phone$name")
        laptop.register(email)
        laptop.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.GOOGLE_GDRIVE, email))
        val id = laptop.storage { it.availableStorageIds.isNotEmpty() }.availableStorageIds.single()
        laptop.link(phone)
        val change = phone.storage { state -> state.syncedChangesToReview.any { (it as StorageSyncedChange).mementoRemoteStorageId == id } }
            .syncedChangesToReview.single() as StorageSyncedChange
        return Triple(laptop, phone, change)
    }

    @Test
    fun aNewDeviceSeesTheFirstOnesAccountAuthorizesItAndFinishesOnboarding() = runBlocking {
        val (laptop, phone, change) = aPhoneLinkedAfterAnAccount("bob@example.com", "")
        val id = change.mementoRemoteStorageId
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
        val (_, phone, change) = aPhoneLinkedAfterAnAccount("carol@example.com", "-2")
        val id = change.mementoRemoteStorageId
        // Added on the phone too, the account takes the server's record, and its entry in "What's going on?" ends.
        phone.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.GOOGLE_GDRIVE, "carol@example.com"))
        val state = phone.storage { id in it.availableStorageIds }
        assertTrue(state.operations.runningOperations().none { it is AddingRemoteStorageOperation })
    }
}
