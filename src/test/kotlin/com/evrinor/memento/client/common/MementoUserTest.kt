/*
 * Runs the memento user flows end to end on MementoTestClient installations. The flows are
 * creation after registration with encrypted storage and a restart, refresh from the server, the
 * storage-limit overlay and its dialog, onboarding sync on a linked device, device reset, and a
 * device removed from another one. Each test waits on a sub-machine state through the client's
 * shortcuts before asserting. Tests use component() to change server data or read local data
 * directly. A restart is a second client started with the same storage name.
 */
package com.evrinor.memento.client.common

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.client.compose.overlay.Overlay
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.identity.client.common.statemachine.RemoveDevice
import com.evrinor.identity.client.common.ui.RegisterScreenNavigationToken
import com.evrinor.memento.client.common.component.memento_user.MementoUserManager
import com.evrinor.memento.client.common.component.sync.StoredSyncManager
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserOperationType
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserState
import com.evrinor.memento.client.common.statemachine.memento_user.RetrieveMementoUser
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRemoveStorage
import com.evrinor.memento.client.common.statemachine.navigation.NavigateToAccountManagement
import com.evrinor.memento.client.compose.FileBrowserScreenToken
import com.evrinor.memento.client.compose.MementoSettingsScreenToken
import com.evrinor.memento.client.compose.MementoWelcomeScreenNavigationToken
import com.evrinor.memento.common.usecase.remote_storage.ManageRemoteStorageCredentialsUseCase
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.memento.common.usecase.user.ClientConfiguration
import com.evrinor.memento.common.usecase.user.MementoUserCrudUseCase
import com.evrinor.memento.common.usecase.user.MementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserSyncUseCase
import com.evrinor.utils.ConfigUtil
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant

class MementoUserTest {
    /**
     * Gives the status of each completed operation of that type in map order, so one success reads
     * as listOf(SUCCESS) and repeated runs would give more entries.
     */
    private fun MementoUserState.completed(type: MementoUserOperationType) =
        operations.completedOperationsMap.values.filter { it.first == type }.map { it.second }

    /**
     * The memento user appears only after registration, so the helper waits for mementoUser as
     * well.
     */
    private suspend fun MementoTestClient.registeredWithUser(email: String): MementoUserState {
        register(email)
        return memento { it.mementoUser != null }
    }

    @Test
    fun afterRegistrationTheUserIsCreatedStoredEncryptedAndReadBackAfterARestart() = runBlocking {
        val client = MementoTestClient.start("created")
        // A new installation starts on the register screen; navigation { true } returns the first
        // state the flow emits.
        assertEquals(RegisterScreenNavigationToken, client.navigation { true }.backStack.peek())
        val device = client.register("ada@example.com")
        // Registration moves navigation to the welcome screen, and the predicate waits for that
        // instead of taking the first state.
        assertEquals(MementoWelcomeScreenNavigationToken, client.navigation { it.backStack.peek() == MementoWelcomeScreenNavigationToken }.backStack.peek())

        val state = client.memento { it.mementoUser != null }
        assertEquals(device.userId, state.mementoUser!!.identityUserId)
        // Exactly one user-creation request completed, and it succeeded.
        assertEquals(listOf(OperationStatus.SUCCESS), state.completed(MementoUserOperationType.REQUESTING_USER_CREATION))
        // Forces the persistor to write now and block until done, so the files read next reflect
        // the state.
        client.component<EncryptionPersistor>().syncToStorageImmediately(blockUntilDone = true)
        // The test expects this installation's files under the evrinor-created config folder,
        // matching the storage name created.
        val files = ConfigUtil.getConfigFolder("evrinor-created").walk().filter { it.isFile }.toList()
        // At least one file must exist and none may contain the plain text registrationRequest,
        // which the test takes as the data being stored encrypted.
        assertTrue(files.isNotEmpty() && files.none { it.readText().contains("registrationRequest") })

        // A second client on the same storage reads back the stored user, as a restart would.
        val restarted = MementoTestClient.start("created")
        assertEquals(state.mementoUser, restarted.memento { true }.mementoUser)
        // With a stored user, the restart opens the file browser instead of the register screen.
        assertEquals(FileBrowserScreenToken, restarted.navigation { true }.backStack.peek())
    }

    @Test
    fun theUserIsRefreshedFromTheServer() = runBlocking {
        val client = MementoTestClient.start("refreshed")
        client.registeredWithUser("ben@example.com")
        // Adds a Dropbox record on the server through the use-case client, outside the state
        // machine, so only RetrieveMementoUser can bring it into the state.
        client.component<ManageRemoteStorageCredentialsUseCase.ManageRemoteStorageCredentialsUseCaseClient>()
            .addRemoteStorageProvider(RemoteStorageProviderRecord(SupportedStorageProviderType.DROPBOX, "ben"))
        client.send(RetrieveMementoUser)

        // Waits until the refreshed user carries at least one storage record.
        val refreshed = client.memento { it.mementoUser!!.encryptedRemoteStorageProvidersRecords.records.isNotEmpty() }.mementoUser
        // The manager's stored copy must equal the refreshed user, and one storage must not count
        // as over the limit.
        assertEquals(refreshed, client.component<MementoUserManager>().retrieveMementoUser())
        assertFalse(client.memento { true }.storagesOverLimit)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aUserOverItsStorageLimitGetsTheLimitOverlayAndRemovingStoragesClearsIt() = runComposeUiTest {
        val client = runBlocking { MementoTestClient.start("overlimit") }
        val remoteStorage = client.component<ManageRemoteStorageCredentialsUseCase.ManageRemoteStorageCredentialsUseCaseClient>()
        val overLimit = runBlocking {
            client.registeredWithUser("cleo@example.com")
            // A second provider is added so that the refresh sets storagesOverLimit.
            remoteStorage.addRemoteStorageProvider(RemoteStorageProviderRecord(SupportedStorageProviderType.DROPBOX, "cleo"))
            remoteStorage.addRemoteStorageProvider(RemoteStorageProviderRecord(SupportedStorageProviderType.MICROSOFT_ONEDRIVE, "cleo"))
            client.send(RetrieveMementoUser)
            client.memento { it.storagesOverLimit }
        }
        // The only overlay present is STORAGES.
        assertEquals(setOf("STORAGES"), overLimit.overlayMap.keys)

        // The dialog removes the storage left unchecked.
        val actions = mutableListOf<Action>()
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            CompositionLocalProvider(StateMachineCommunicatorLocal provides StateMachineCommunicator { actions += it }) {
                // The overlay is drawn from a snapshot of the current state, and its actions go
                // only into the local list, not to the client.
                Overlay(mutableStateOf(client.portal.currentState()))
            }
        }
        // The click unchecks Dropbox, and the button then counts 1 storage to remove.
        onNodeWithText("Dropbox cleo").performClick()
        onNodeWithText("Remove 1 storages").performClick()
        // This click records NavigateToAccountManagement, which is forwarded to the client below.
        onNodeWithText("Manage subscriptions").performClick()
        waitForIdle()
        // Exactly one removal must have been recorded, and its storageId must point to the Dropbox
        // record on the server.
        val removed = actions.filterIsInstance<UserRequestedRemoveStorage>().single().storageId
        // Keys as they stood while over the limit, compared with the keys after removal.
        val records = overLimit.mementoUser!!.encryptedRemoteStorageProvidersRecords.records
        assertEquals(SupportedStorageProviderType.DROPBOX, runBlocking { remoteStorage.retrieveRemoteStorageProviders() }[removed]!!.storageType)

        // The account management opens locked until the user is back under the limit.
        val underLimit = runBlocking {
            client.send(actions.filterIsInstance<NavigateToAccountManagement>().single())
            // While over the limit, account management opens locked to its screen.
            assertTrue(client.navigation { true }.lockToCurrentScreen)
            // The recorded UserRequestedRemoveStorage never reached the client, so the removal is
            // done on the server directly.
            remoteStorage.deleteRemoteStorageProviderRecord(removed)
            client.send(RetrieveMementoUser)
            client.memento { !it.storagesOverLimit }
        }
        // Only the removed storage's key is gone from the refreshed user.
        assertEquals(records.keys - removed, underLimit.mementoUser!!.encryptedRemoteStorageProvidersRecords.records.keys)
        assertTrue(underLimit.overlayMap.isEmpty())
        // Back under the limit, the lock lifts and MementoSettingsScreenToken(false) is on top of
        // the back stack.
        assertEquals(MementoSettingsScreenToken(false), runBlocking { client.navigation { !it.lockToCurrentScreen } }.backStack.peek())
    }

    @Test
    fun aNewDeviceGetsTheGeneralSyncStateDuringOnboarding() = runBlocking {
        val laptop = MementoTestClient.start("synclaptop")
        val user = laptop.registeredWithUser("dora@example.com").mementoUser!!
        // Stores a general sync state with a sync interval of 30 on the server before the phone is
        // linked.
        laptop.component<MementoUserSyncUseCase.MementoUserSyncUseCaseClient>()
            .updateSyncState(MementoUserSyncState(ClientConfiguration(syncCheckInterval = 30u), user))

        val phone = laptop.link("syncphone")
        // lastGeneralSyncAt leaving DISTANT_PAST marks the phone's first finished general sync.
        val synced = phone.memento { it.lastGeneralSyncAt != Instant.DISTANT_PAST }
        assertEquals(listOf(OperationStatus.SUCCESS), synced.completed(MementoUserOperationType.REQUESTING_USER_SYNC))
        // The phone's stored configuration must carry the interval of 30 from the laptop's sync
        // state.
        assertEquals(30u, phone.component<StoredSyncManager>().getStoredConfiguration()!!.syncCheckInterval)
        assertEquals(user, phone.component<MementoUserManager>().retrieveMementoUser())
    }

    @Test
    fun aNewDeviceWithoutAGeneralSyncStateOnTheServerGetsTheUser() = runBlocking {
        val laptop = MementoTestClient.start("nosynclaptop")
        val user = laptop.registeredWithUser("eve@example.com").mementoUser!!

        val phone = laptop.link("nosyncphone")
        // Without a sync state on the server, the phone still receives the user but stores no
        // configuration.
        val synced = phone.memento { it.mementoUser != null && it.lastGeneralSyncAt != Instant.DISTANT_PAST }
        assertEquals(user, synced.mementoUser)
        assertEquals(user, phone.component<MementoUserManager>().retrieveMementoUser())
        assertNull(phone.component<StoredSyncManager>().getStoredConfiguration())
    }

    @Test
    fun resetDeviceClearsTheStoredUser() = runBlocking {
        val client = MementoTestClient.start("reset")
        client.registeredWithUser("finn@example.com")
        client.send(ResetDevice)

        // ResetDevice must clear the user from both the state and the manager, and return
        // navigation to the register screen.
        assertNull(client.memento { it.mementoUser == null }.mementoUser)
        assertNull(client.component<MementoUserManager>().retrieveMementoUser())
        assertEquals(RegisterScreenNavigationToken, client.navigation { true }.backStack.peek())
    }

    @Test
    fun aDeviceRemovedByAnotherIsAnsweredAsRemovedByTheMementoServerAndReset() = runBlocking {
        val laptop = MementoTestClient.start("removerlaptop")
        val user = laptop.registeredWithUser("gus@example.com").mementoUser!!
        val phone = laptop.link("removedphone")
        // Waits for the phone's onboarding sync, so its memento user exists before the laptop
        // removes it.
        phone.memento { it.mementoUser != null && it.lastGeneralSyncAt != Instant.DISTANT_PAST }
        laptop.send(RemoveDevice(phone.identity { true }.currentDevice!!.deviceId))
        // The laptop's device list dropping to one shows the server has removed the phone.
        laptop.identity { it.userDevices?.size == 1 }

        // The memento server's own answer (the phone's device-limit checker resets it through the identity server too).
        val answer = assertFailsWith<UseCaseUnionException> {
            // The phone calls the memento server directly, and the call must fail with
            // DeviceRemovedBannedOrNeverExisted wrapped in UseCaseUnionException.
            phone.component<MementoUserCrudUseCase.MementoUserCrudUseCaseClient>().getMementoUser(user.identityUserId)
        }
        assertIs<CommonServerException.DeviceRemovedBannedOrNeverExisted>(answer.commonServerException)
        // A normal retrieval through the state machine then resets the phone: no user in state or
        // storage, and the register screen on top.
        phone.send(RetrieveMementoUser)
        assertNull(phone.memento { it.mementoUser == null }.mementoUser)
        assertNull(phone.component<MementoUserManager>().retrieveMementoUser())
        assertEquals(RegisterScreenNavigationToken, phone.navigation { true }.backStack.peek())
    }
}
