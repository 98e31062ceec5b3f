/*
 * Checks adding, listing, renaming and removing storages on one registered free user's device, for
 * a local drive and Dropbox, OneDrive and Google Drive accounts, against both the client state and
 * the server's stored records. Every test goes through runTest, which holds a shared mutex and
 * registers the device once, so the tests run one at a time on shared state. addAccount and remove
 * bracket each cloud account: a test sends an event, then waits with device.storage for a state
 * that passes a check. Because a free user may hold only one cloud account, each account is
 * removed before the next is added, and every test ends with none.
 */
package com.evrinor.memento.client.common.storage

import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.memento.client.common.statemachine.storage.AddingRemoteStorageOperation
import com.evrinor.memento.client.common.statemachine.storage.CopyingFileOperation
import com.evrinor.memento.client.common.statemachine.storage.RequestFileTransferValidation
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenRefresh
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRemoveStorage
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRenameStorage
import com.evrinor.memento.client.common.statemachine.storage.TransferOperationType
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedFileSortType
import com.evrinor.memento.client.common.statemachine.storage.handleTokenExceptions
import com.evrinor.memento.common.model.files.MementoStorageInformation
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.TestHome
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Timeout

/**
 * The storages of one free user's device, through the state machine as the program builds it; each
 * test leaves the device without cloud accounts.
 */
@Timeout(180)
class StorageManagementTest {
    /**
     * The address registered in runTest, also passed as the account's user id.
     */
    private val user = "alice@example.com"

    private suspend fun addAccount(type: SupportedStorageProviderType): String {
        // The ids from before the request let the new account's id be told apart.
        val before = device.storage { true }.availableStorageIds
        device.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(type, user))
        // single fails the test unless exactly one new id appears.
        return device.storage { (it.availableStorageIds - before.toSet()).isNotEmpty() }.availableStorageIds.single { it !in before }
    }

    private suspend fun remove(storageId: String) {
        device.send(UserRequestedRemoveStorage(storageId))
        // Waits only for the client state; tests that check the server do so on their own.
        device.storage { storageId !in it.availableStorageIds }
    }

    /**
     * The server's records, keyed by storage id.
     */
    private suspend fun serverRecords() = device.machine.manageRemoteStorageCredentialsUseCaseClient.retrieveRemoteStorageProviders()

    @Test
    fun aLocalDriveIsAddedListedAndRenamedKeepingItsSettings() = runTest {
        val folder = File(TestHome.folder, "drive").apply { mkdirs() }
        device.send(RequestLocalStorage(LocalDrive(folder.absolutePath)))
        val state = device.storage { storages -> storages.individualStorageStates.values.any { it.supportedStorageProvider == SupportedStorageProviderType.LOCAL } }
        val id = state.availableStorageIds.single { state.individualStorageStates[it]!!.supportedStorageProvider == SupportedStorageProviderType.LOCAL }
        // The local provider must list the new id too, not only the state.
        assertTrue(id in device.machine.localStorageProvider.listStorageIds())
        // Its entry in "What's going on?" ends as a success.
        val operations = device.storage { storages -> storages.operations.runningOperations().none { it is AddingRemoteStorageOperation } }.operations
        // last picks the newest local add, since other local drives may have been added earlier on
        // the shared device.
        assertEquals(OperationStatus.SUCCESS, operations.completedOperations().last { (it.first as? AddingRemoteStorageOperation)?.accountType == "LOCAL" }.second)
        // A non-default sort and hidden setting are set first, so the rename can show they are
        // kept.
        device.send(UserSelectedFileSortType(id, FileViewType.TREE, showHiddenItems = true, sortType = SortBy.SIZE))
        val sorted = device.storage { it.individualStorageStates[id]!!.sortBy == SortBy.SIZE }.individualStorageStates[id]!!
        device.send(UserRequestedRenameStorage(id, "Photos", sorted.storageMementoName))
        // The copy differs from the sorted state only by name, so the assertion fails if the
        // rename changed any other field.
        assertEquals(sorted.copy(storageMementoName = "Photos"), device.storage { it.individualStorageStates[id]!!.storageMementoName == "Photos" }.individualStorageStates[id])
    }

    @Test
    fun dropboxOneDriveAndGoogleDriveAccountsAreAddedAndTheirRecordsStoredOnTheServer() = runTest {
        for (type in listOf(SupportedStorageProviderType.DROPBOX, SupportedStorageProviderType.MICROSOFT_ONEDRIVE, SupportedStorageProviderType.GOOGLE_GDRIVE)) {
            val id = addAccount(type)
            // The `!!` fails the test if the server holds no record for the new id.
            val record = serverRecords()[id]!!
            assertEquals(type, record.storageType)
            assertEquals(user, record.remoteStorageUserId)
            // The client's hash of its records must match the one the server reports after the
            // add.
            assertEquals(device.machine.remoteStorageProvider.getCurrentRecordsHash(), device.machine.manageRemoteStorageCredentialsUseCaseClient.getCurrentRemoteStorageRecordsHash().hash)
            // A free user holds one cloud account at a time.
            remove(id)
        }
    }

    @Test
    fun aFileIsCopiedFromALocalDriveToOneDriveAndGoogleDrive() = runTest {
        val folder = File(TestHome.folder, "uploads").apply { mkdirs() }
        File(folder, "up.txt").writeText("up")
        val before = device.storage { true }.availableStorageIds
        device.send(RequestLocalStorage(LocalDrive(folder.absolutePath)))
        // The new local drive's id is found by the same before-and-after comparison as addAccount.
        val localId = device.storage { (it.availableStorageIds - before.toSet()).isNotEmpty() }.availableStorageIds.single { it !in before }
        // The file item is taken from the local controller's root so it can be passed to the
        // transfer request.
        val file = device.machine.localStorageProvider.getStorageController(localId)!!.getPersonalRootFolder().listFileItems().single { it.name == "up.txt" }
        // Completed copy operations of up.txt; earlier copies stay in the map, so the count grows
        // by one per account.
        fun UserFileStorageState.copies() = operations.completedOperationsMap.values.filter { (op, _, _) -> op is CopyingFileOperation && op.file.name == "up.txt" }
        for ((n, type) in listOf(SupportedStorageProviderType.MICROSOFT_ONEDRIVE, SupportedStorageProviderType.GOOGLE_GDRIVE).withIndex()) {
            val id = addAccount(type)
            val controller = device.machine.remoteStorageProvider.getStorageController(id)!!
            // Copies the file into the new account's root folder.
            device.send(RequestFileTransferValidation(TransferOperationType.COPY, setOf(file), controller.getPersonalRootFolder()))
            // Waiting for more than n copies makes each pass wait for its own copy, not the
            // previous account's.
            assertEquals(OperationStatus.SUCCESS, device.storage { it.copies().size > n }.copies().last().second)
            // Checks the account's root through its controller, not through the client state.
            assertTrue(controller.getPersonalRootFolder().listFileItems().any { it.name == "up.txt" })
            remove(id)
        }
        // The local drive is removed too, leaving the device as it was before the test.
        remove(localId)
    }

    @Test
    fun aSecondStoragePastAFreeUsersLimitIsRefused() = runTest {
        val dropbox = addAccount(SupportedStorageProviderType.DROPBOX)
        // The refusal text for a limit of one account.
        val message = MementoStrings.mementoAddRemoteStorageStrings.accountLimitReached(1u)
        device.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.GOOGLE_GDRIVE, user))
        // The refusal appears as an ad hoc notification in the identity sub-machine, so the wait
        // reads that sub-machine's state.
        device.await(IdentitySubMachine::getIdentityState) { state -> state.operations.adHocNotifications.values.any { it.first == message } }
        // Local drives stay on the device, so only ids known to the remote provider are compared.
        assertEquals(listOf(dropbox), device.storage { true }.availableStorageIds.filter { it in device.machine.remoteStorageProvider.listStorageIds() })
        // The refused account must leave no record on the server either.
        assertEquals(setOf(dropbox), serverRecords().keys)
        remove(dropbox)
    }

    @Test
    fun aStorageIsRenamedAndRemoved() = runTest {
        val id = addAccount(SupportedStorageProviderType.DROPBOX)
        // The last argument is the storage's current name.
        device.send(UserRequestedRenameStorage(id, "Work files", "Dropbox $user"))
        device.storage { it.individualStorageStates[id]?.storageMementoName == "Work files" }
        // The rename must reach the server's record as well as the state.
        assertEquals("Work files", serverRecords()[id]!!.remoteStorageMementoName)
        remove(id)
        // Removal clears both the server's record and the remote provider.
        assertTrue(id !in serverRecords())
        assertTrue(id !in device.machine.remoteStorageProvider.listStorageIds())
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheWaitingActionRuns() = runTest {
        val id = addAccount(SupportedStorageProviderType.GOOGLE_GDRIVE)
        val machine = device.machine
        // The token that the server will refuse.
        val oldToken = machine.remoteStorageProvider.getCurrentRecordForStorageController(id).authorizationAndRefreshToken!!
        StorageTestDevice.server.googleSignIn.expire(oldToken.token)
        // The rename waits for the refresh that the refused request asks for.
        machine.launchInSubMachineScope {
            machine.handleTokenExceptions<MementoStorageInformation>(UserRequestedRenameStorage(id, "After refresh", "Google"), onFailure = { fail("$it") }) {
                machine.remoteStorageProvider.getStorageController(id)!!.getStorageInfo()
            }
        }
        device.storage { it.individualStorageStates[id]?.storageMementoName == "After refresh" }
        // The stored token must be a new one that the server maps to the same user.
        val newToken = machine.remoteStorageProvider.getCurrentRecordForStorageController(id).authorizationAndRefreshToken!!
        assertEquals(user, StorageTestDevice.server.googleSignIn.userOf(newToken.token))
        // No refresh is left pending once the rename has run.
        assertTrue(machine.tokensUnderRefresh.isEmpty())
        remove(id)
    }

    @Test
    fun anAccountWhoseRefreshIsRefusedIsRemoved() = runTest {
        val id = addAccount(SupportedStorageProviderType.GOOGLE_GDRIVE)
        // Revoking access makes the server refuse the refresh.
        StorageTestDevice.server.googleSignIn.revokeAccess(user)
        // Both nulls leave the request without extra values; the refusal alone must remove the
        // account.
        device.send(RequestOAuthTokenRefresh(id, null, null))
        device.storage { id !in it.availableStorageIds }
        assertTrue(id !in device.machine.remoteStorageProvider.listStorageIds())
        // The server's record goes after the state changes.
        withTimeout(10_000) { while (id in serverRecords()) delay(50) }
    }

    companion object {
        /**
         * Serializes the tests, which share one device.
         */
        private val lock = Mutex()
        private lateinit var device: StorageTestDevice

        /** The tests share one registered device, one test at a time. */
        private fun runTest(block: suspend () -> Unit) = runBlocking {
            lock.withLock {
                // Registration runs only for the first test; later tests find the device already
                // set.
                if (!::device.isInitialized) {
                    device = StorageTestDevice.start()
                    device.register("alice@example.com")
                }
                block()
            }
        }
    }
}
