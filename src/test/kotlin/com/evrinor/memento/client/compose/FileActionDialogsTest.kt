/*
 * Draws the file browser's overlay composables from a real device's storage state and drives them
 * with the Compose test API. show builds a FileBrowserUiState for one item of the local root and
 * collects the device's state flow into Compose state. It also provides a StateMachineCommunicator
 * that records each action in sent and passes it on to the device. Tests click through a dialog,
 * compare sent with the expected actions and then wait for the change on disk. The device, its
 * drive folder and the storage id are companion lazies shared by every test, so files changed by
 * one test stay changed for the next; sent belongs to one test instance.
 */
package com.evrinor.memento.client.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.RequestFileTransferValidation
import com.evrinor.memento.client.common.statemachine.storage.TransferOperationType
import com.evrinor.memento.client.common.statemachine.storage.UserSolvedSingleTransferProblem
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.AddNewStorageDialog
import com.evrinor.memento.client.common.statemachine.storage.StorageProviderVisible
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedFileDeletion
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedFolderCreation
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRename
import com.evrinor.memento.client.common.storage.StorageTestDevice
import com.evrinor.memento.client.compose.screens.file_browser.FileAction
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserOverlays
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.FileBrowserUiState
import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.TestHome
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * The file action dialogs drawn from the storage state of a device with one local drive, as the
 * file browser draws them for the action picked in its menu; their actions go to the device's state
 * machine.
 */
@OptIn(ExperimentalTestApi::class)
@Timeout(180)
class FileActionDialogsTest {
    /**
     * A thread-safe list, because the dialogs' callbacks add to it and the test body reads it.
     */
    private val sent = CopyOnWriteArrayList<Action>()

    /**
     * Blocks until the local storage's root appears in loadedFoldersMap with children loaded. The
     * first call runs storageId's initializer, which also sends StorageProviderVisible.
     */
    private fun root() = runBlocking { device.storage { it.loadedFoldersMap[storageId]?.children != null } }.loadedFoldersMap[storageId]!!

    /**
     * Throws if children is null or no child has that name.
     */
    private fun PresentableFileItemNode.child(name: String) = children!!.first { it.mementoFileItem.name == name }.mementoFileItem

    /**
     * Draws the file browser's overlays for [action] on [selected]: the action's dialog, or with no
     * action yet the multi-select bar of a large screen, whose menu picks one.
     */
    private fun ComposeUiTest.show(action: FileAction?, selected: PresentableFileItemNode.() -> Any): MutableState<FileBrowserUiState> {
        // The selector may return any type, so the result is cast to a file item before it goes
        // into the selection set.
        val item = root().selected() as com.evrinor.memento.common.model.files.MementoFileItem
        // A non-null action opens that action's dialog; null instead turns on multi-select with no
        // action picked.
        val uiState = mutableStateOf(FileBrowserUiState(isFileActionDialogVisible = action != null, isMultiSelect = action == null, fileActionSelectedToPerform = action, filesAndFoldersSelected = setOf(item)))
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            // collectAsState starts from currentState, so the first frame already has the storage
            // state.
            val appState = remember { device.portal.stateFlow() }.collectAsState(device.portal.currentState())
            // runBlocking makes each action reach the device before the click returns, so sent and
            // the device agree when the test checks them.
            CompositionLocalProvider(
                StateMachineCommunicatorLocal provides StateMachineCommunicator { sent += it; runBlocking { device.send(it) } },
                FileBrowserLocalProviders.FileBrowserScreenStateProvider provides uiState,
            ) {
                val storage = UserFileStorageSubMachine.getUserFileStorageState(appState.value)
                // 1280 by 800 dp with isLargeScreen set is the layout that shows the multi-select
                // bar used by the copy test.
                FileBrowserOverlays(mutableStateOf(storage), 1280.dp, 800.dp, isLargeScreen = true, remember { mutableStateOf(false) })
            }
        }
        // Returned so tests can see the dialog clear fileActionSelectedToPerform after it sends.
        return uiState
    }

    @Test
    fun aNewFolderIsNamedInItsDialogAndCreatedInTheSelectedFolder() = runComposeUiTest {
        val uiState = show(FileAction.ADD_FOLDER) { child("docs") }
        onNode(hasSetTextAction()).performTextInput("made")
        // Create sends the folder creation with the selected item, docs, as the parent folder.
        onNodeWithText("Create").performClick()
        val docs = root().child("docs") as MementoFolder
        // Exactly one action must have been sent, with docs as the parent.
        assertEquals(listOf<Action>(UserRequestedFolderCreation("made", docs)), sent)
        assertNull(uiState.value.fileActionSelectedToPerform)
        // The folder appears on disk only after the device runs the operation, hence the wait.
        waitUntil(timeoutMillis = 30_000) { File(drive, "docs/made").isDirectory }
    }

    @Test
    fun aRenameStartsFromTheOldNameAndAnEmptyNameIsNotSent() = runComposeUiTest {
        val file = root().child("a.txt")
        val uiState = show(FileAction.RENAME) { child("a.txt") }
        // Clears the name prefilled from the old file; clicking Rename with it empty must send
        // nothing and keep RENAME selected.
        onNode(hasText("a.txt") and hasSetTextAction()).performTextClearance()
        onNode(hasText("Rename") and hasClickAction()).performClick()
        assertEquals(FileAction.RENAME, uiState.value.fileActionSelectedToPerform)
        onNode(hasSetTextAction()).performTextInput("renamed.txt")
        onNode(hasText("Rename") and hasClickAction()).performClick()
        // Only the second click, with a non-empty name, sends anything.
        assertEquals(listOf<Action>(UserRequestedRename(file, "renamed.txt")), sent)
        assertNull(uiState.value.fileActionSelectedToPerform)
        waitUntil(timeoutMillis = 30_000) { File(drive, "renamed.txt").exists() && !File(drive, "a.txt").exists() }
    }

    @Test
    fun aDeletionMovesToTrashUnlessDeletingPermanentlyIsTicked() = runComposeUiTest {
        val file = root().child("old.txt")
        val uiState = show(FileAction.DELETE) { child("old.txt") }
        // Ticking the box turns the deletion into a permanent one, so the sent action carries
        // true.
        onNodeWithText("Delete permanently").performClick()
        onNode(hasText("Delete") and hasClickAction()).performClick()
        assertEquals(listOf<Action>(UserRequestedFileDeletion(file, true)), sent)
        assertNull(uiState.value.fileActionSelectedToPerform)
        waitUntil(timeoutMillis = 30_000) { !File(drive, "old.txt").exists() }
    }

    @Test
    fun aCopyPickedInTheMultiSelectMenuAsksForTheTargetFolderAndOnAConflictForASolution() = runComposeUiTest {
        val file = root().child("b.txt")
        val uiState = show(null) { child("b.txt") }
        onNodeWithText("Actions").performClick()
        // Picking Copy in the multi-select menu selects COPY, which opens the target folder
        // picker.
        onNodeWithText("Copy").performClick()
        assertEquals(FileAction.COPY, uiState.value.fileActionSelectedToPerform)
        // Waits for the picker to list zeta. Copy stays disabled until a target is picked.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("zeta")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Copy") and hasClickAction()).assertIsNotEnabled()
        onNodeWithText("zeta").performClick()
        onNode(hasText("Copy") and hasClickAction()).performClick()
        val zeta = root().child("zeta") as MementoFolder
        // last() is used because the conflict solution is sent later on the same list.
        assertEquals(RequestFileTransferValidation(TransferOperationType.COPY, setOf(file), zeta), sent.last())
        assertNull(uiState.value.fileActionSelectedToPerform)
        // zeta already holds a b.txt containing "older b", so the copy raises a conflict whose
        // dialog offers Replace.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Replace")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Replace").performClick()
        assertTrue(sent.last() is UserSolvedSingleTransferProblem)
        // readText may fail while the file is absent or being replaced; runCatching turns that
        // into null until the file reads "b".
        waitUntil(timeoutMillis = 30_000) { runCatching { File(drive, "zeta/b.txt").readText() }.getOrNull() == "b" }
    }

    @Test
    fun theAddStorageDialogAddsACloudAccountAndCloses() = runComposeUiTest {
        // Records the storage ids before the dialog, so the new one can be found by difference.
        val before = runBlocking { device.storage { true } }.availableStorageIds
        val uiState = mutableStateOf(FileBrowserUiState(isAddStorageWindowVisible = true))
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            CompositionLocalProvider(
                StateMachineCommunicatorLocal provides StateMachineCommunicator { sent += it; runBlocking { device.send(it) } },
                FileBrowserLocalProviders.FileBrowserScreenStateProvider provides uiState,
            ) {
                // Draws the add-storage dialog on its own, not through show, because no item is
                // selected here.
                AddNewStorageDialog()
            }
        }
        onNodeWithText("Add Dropbox account").performClick()
        // The button sends the provider alone, with no account address.
        assertEquals(listOf<Action>(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.DROPBOX)), sent)
        // The dialog hides itself by clearing isAddStorageWindowVisible once it has sent the
        // action.
        assertFalse(uiState.value.isAddStorageWindowVisible)
        val added = runBlocking { device.storage { it.availableStorageIds.size > before.size } }
        // The single id not present before must belong to a Dropbox storage.
        assertEquals(SupportedStorageProviderType.DROPBOX, added.individualStorageStates[(added.availableStorageIds - before.toSet()).single()]!!.supportedStorageProvider)
    }

    companion object {
        private val drive = File(TestHome.folder, "dialogs")
        /**
         * Seeds the drive before the device starts. zeta/b.txt ("older b") clashes with b.txt
         * ("b") for the copy test, and docs, a.txt and old.txt serve the other tests.
         */
        private val device: StorageTestDevice by lazy {
            drive.mkdirs()
            File(drive, "docs").mkdirs()
            File(drive, "zeta").mkdirs()
            File(drive, "zeta/b.txt").writeText("older b")
            File(drive, "b.txt").writeText("b")
            File(drive, "a.txt").writeText("a")
            File(drive, "old.txt").writeText("old")
            runBlocking { StorageTestDevice.start().apply { register("dialogs@example.com"); send(RequestLocalStorage(LocalDrive(drive.absolutePath))) } }
        }
        /**
         * Waits for a LOCAL provider, picks its id and sends StorageProviderVisible for it; being
         * lazy, this happens once per class load.
         */
        private val storageId: String by lazy {
            val state = runBlocking { device.storage { s -> s.individualStorageStates.values.any { it.supportedStorageProvider == SupportedStorageProviderType.LOCAL } } }
            state.availableStorageIds.single { state.individualStorageStates[it]!!.supportedStorageProvider == SupportedStorageProviderType.LOCAL }
                .also { runBlocking { device.send(StorageProviderVisible(it)) } }
        }
    }
}
