/*
 * Checks that the welcome screen of a registered user without storages offers the Google Drive,
 * OneDrive, Dropbox and local drive tiles, and that each tile sends its request. showScreen
 * records every action the tiles send but forwards only the Google Drive request to the device.
 * The test clicks the four tiles in order, asserts the recorded actions, and then checks that the
 * device ended up with one Google Drive storage.
 */
package com.evrinor.memento.client.compose

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.memento.client.common.storage.StorageTestDevice
import com.evrinor.memento.client.compose.screens.welcome.MementoWelcomeScreen
import com.evrinor.memento.common.components.LocalStorageDriveHelper
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * The welcome screen of a registered user without storages, drawn from the storage state of the
 * device's state machine.
 */
@OptIn(ExperimentalTestApi::class)
class WelcomeScreenTest {
    /**
     * Filled by the communicator during the UI test and read only after it has finished.
     */
    private val sent = CopyOnWriteArrayList<Action>()

    @Test
    fun theThreeCloudsAndTheLocalDriveAreOfferedAndTheChosenOneIsRequested() {
        val device = runBlocking { StorageTestDevice.start("welcome").apply { register("wes@example.com") } }
        // Kept as a value so that sendOn can compare each action to it by equality.
        val googleDrive = RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.GOOGLE_GDRIVE)
        runComposeUiTest {
            // Only Google Drive's sign-in is carried out (the stand-in browser allows it).
            showScreen(device, sent, sendOn = { it == googleDrive }) {
                // The storage state is recomputed from the whole app state on every recomposition.
                MementoWelcomeScreen(mutableStateOf(UserFileStorageSubMachine.getUserFileStorageState(it.value)))
            }
            val strings = MementoStrings.mementoAddRemoteStorageStrings
            // The tiles are clicked in this order, which is the order the assertion below expects
            // in sent.
            for (tile in listOf(strings.addGdrive, strings.addOneDrive, strings.addDropbox, strings.addLocalDrive)) {
                // The screen's one scrollable node is scrolled until the tile is composed; onNode
                // fails if there is not exactly one scrollable.
                onNode(hasScrollToNodeAction()).performScrollToNode(hasText(tile))
                onNodeWithText(tile).performClick()
            }
            // Lets the last click's action be recorded before runComposeUiTest ends.
            waitForIdle()
        }
        // All four actions are recorded even though only the Google Drive request was forwarded.
        assertEquals(
            listOf<Action>(
                googleDrive,
                RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.MICROSOFT_ONEDRIVE),
                RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.DROPBOX),
                // This machine has one drive, so it is asked for at once, without the picker.
                RequestLocalStorage(LocalStorageDriveHelper.getAllDrives().single()),
            ),
            sent
        )
        // Waits until the forwarded sign-in has produced a storage.
        val storage = runBlocking { device.storage { it.availableStorageIds.isNotEmpty() } }
        // single() shows that only one storage was added, and it is the Google Drive one.
        assertEquals(SupportedStorageProviderType.GOOGLE_GDRIVE, storage.individualStorageStates.values.single().supportedStorageProvider)
    }
}
