/*
 * Checks that a Google Drive storage added on one StorageTestDevice shows up for review on a
 * second device that is linked afterwards. The whole setup runs directly on the devices' state
 * machines before any UI is drawn. The syncing screen is then drawn with showScreen from the
 * phone's state, and each action it sends is recorded in sent. The test clicks authorize and OK,
 * then checks the two actions sent and the phone's final list of storages.
 */
package com.evrinor.memento.client.compose

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenSync
import com.evrinor.memento.client.common.statemachine.storage.StorageSyncedChange
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.memento.client.common.statemachine.storage.UserReviewedSync
import com.evrinor.memento.client.common.storage.StorageTestDevice
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen
import com.evrinor.memento.client.compose.screens.sync.MementoSyncingScreen
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * The review of a storage that the user's laptop added, drawn from the storage state of the phone
 * linked after it.
 */
@OptIn(ExperimentalTestApi::class)
class SyncScreenTest {
    /**
     * Filled by the communicator during the UI test and read only after runComposeUiTest has
     * returned.
     */
    private val sent = CopyOnWriteArrayList<Action>()

    @Test
    fun theLaptopsNewStorageIsListedAuthorizedOnThePhoneAndReviewed() {
        val laptop = runBlocking { StorageTestDevice.start("synclaptop") }
        val phone = runBlocking { StorageTestDevice.start("syncphone") }
        val change = runBlocking {
            laptop.register("syd@example.com")
            laptop.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.GOOGLE_GDRIVE))
            laptop.storage { it.availableStorageIds.isNotEmpty() }
            // The phone is linked only after the laptop already holds the storage, so the storage
            // reaches the phone as a change to review; the wait that follows blocks until that
            // change appears, and single() fails if more than one arrived.
            laptop.link(phone)
            phone.storage { it.syncedChangesToReview.isNotEmpty() }.syncedChangesToReview.single() as StorageSyncedChange
        }
        val strings = MementoStrings.mementoSyncChangesStrings
        runComposeUiTest {
            showScreen(phone, sent) {
                MementoSyncingScreen(
                    mutableStateOf(UserFileStorageSubMachine.getUserFileStorageState(it.value)),
                    settingsScreenStateMutable = mutableStateOf(MementoSettingsScreenState(SubSettingsScreen.SELECTION))
                )
            }
            // Before authorization, one text node holds the account-added line directly followed
            // by the authorization-needed line, built from the change's own provider type and
            // friendly name.
            onNodeWithText(strings.accountAdded(change.storageType, change.accountFriendlyName) + strings.authorizationNeeded).assertExists()
            // This click sends RequestOAuthTokenSync with the change's storage id and credentials,
            // as the last assertions confirm.
            onNodeWithText(strings.authorize).performClick()
            // Authorized, the storage joins the phone's and its change needs nothing more.
            waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(strings.authorize)).fetchSemanticsNodes().isEmpty() }
            // Once authorized, the node keeps only the account-added line.
            onNodeWithText(strings.accountAdded(change.storageType, change.accountFriendlyName)).assertExists()
            // OK sends UserReviewedSync, and the screen then switches to the no-changes text that
            // the wait below looks for.
            onNodeWithText("OK").performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(strings.noChanges)).fetchSemanticsNodes().isNotEmpty() }
        }
        // Exactly two actions prove that drawing the screen sent nothing and that each click sent
        // one action.
        assertEquals(listOf<Action>(RequestOAuthTokenSync(change.mementoRemoteStorageId, change.storageProviderCredentials), UserReviewedSync), sent)
        // storage { true } takes the current storage state without waiting for anything;
        // afterwards the phone holds only the laptop's storage id.
        assertEquals(listOf(change.mementoRemoteStorageId), runBlocking { phone.storage { true } }.availableStorageIds)
    }
}
