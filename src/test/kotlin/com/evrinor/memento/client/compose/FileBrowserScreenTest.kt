/*
 * Drives the file browser and the app root in Compose UI tests against a StorageTestDevice whose
 * storage is a real folder on disk. Each test starts and registers a device, adds the drive, and
 * draws the screen from the device portal's state flow. Clicks and keys go back to the device
 * through StateMachineCommunicatorLocal, so the screen only changes once the machine's next state
 * arrives. For that reason every check waits with awaitText or waitUntil instead of asserting at
 * once. Nodes are found through shown, which skips copies of a text that are not displayed.
 */
package com.evrinor.memento.client.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.identity.common.localization.IdentityStrings
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.memento.client.common.storage.StorageTestDevice
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserScreen
import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.utils.TestHome
import java.io.File
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * The file browser and the root drawn from the states of the state machine as the program builds
 * it, on a local drive, their actions going back to that machine.
 */
@OptIn(ExperimentalTestApi::class)
@Timeout(300)
class FileBrowserScreenTest {
    /**
     * Layout the tests rely on: docs holds the folder inner and the file note.txt, zeta is an
     * empty folder and a.txt sits at the top. While "zeta" is visible, the root is listed; once it
     * disappears, the list has moved into docs. JUnit creates one test instance per test by
     * default, so this runs again each time: mkdirs does nothing on an existing folder and
     * writeText overwrites the file.
     */
    private val drive = File(TestHome.folder, "screen").apply {
        File(this, "docs/inner").mkdirs()
        File(this, "docs/note.txt").writeText("note")
        File(this, "zeta").mkdirs()
        File(this, "a.txt").writeText("a")
    }

    @Test
    fun theBrowserShowsTheFoldersOpensOneInTheTreeAndTheListAndOffersTheActionsOnARightClick() {
        val device = deviceWithTheDrive("browserscreen")
        val strings = MementoStrings.mementoFileBrowserScreenStrings
        runComposeUiTest {
            showBrowser(device)
            awaitText("zeta")
            // In the tree view a double click expands docs in place, so inner and note.txt appear
            // while zeta stays.
            shown("docs").performMouseInput { doubleClick() }
            awaitText("inner")
            awaitText("note.txt")
            // The storage's menu switches to the list view; a double click opens a folder in it.
            onNodeWithContentDescription(MementoDrawables.threeCircles.description()!!).performClick()
            shown(strings.listView).performClick()
            shown("docs").performMouseInput { doubleClick() }
            // In the list view the same double click replaces the root listing, so the wait is for
            // zeta to be gone.
            waitUntil(timeoutMillis = 60_000) { runCatching { shown("zeta") }.isFailure }
            shown("note.txt").performMouseInput { rightClick() }
            // The context menu of a file must offer all six entries; each one is awaited in turn.
            listOf(strings.multiSelect, strings.newFolder, strings.copy, strings.move, strings.rename, strings.delete).forEach { awaitText(it) }
        }
    }

    @Test
    fun theArrowKeysAndEnterActOnTheRowsThatTheListsFilterLeaves() {
        val device = deviceWithTheDrive("filterscreen")
        runComposeUiTest {
            showBrowser(device)
            awaitText("zeta")
            onNodeWithContentDescription(MementoDrawables.threeCircles.description()!!).performClick()
            shown(MementoStrings.mementoFileBrowserScreenStrings.listView).performClick()
            shown("docs").performMouseInput { doubleClick() }
            waitUntil(timeoutMillis = 60_000) { runCatching { shown("zeta") }.isFailure }
            // The second row is selected; typing "t" leaves it the only row.
            shown("note.txt").performClick()
            // The key goes to whichever node holds focus after the click, and the test does not
            // name that node.
            onNode(isFocused()).performKeyInput { pressKey(Key.T) }
            // inner holds no "t", so its disappearance shows the filter has been applied.
            waitUntil(timeoutMillis = 60_000) { runCatching { shown("inner") }.isFailure }
            onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
            // Enter on the selected file ends the filter.
            awaitText("inner")
        }
    }

    @Test
    fun anArrowKeyInATreeThatTheFilterLeavesEmptyDoesNothing() {
        val device = deviceWithTheDrive("treefilterscreen")
        runComposeUiTest {
            showBrowser(device)
            awaitText("zeta")
            shown("zeta").performClick()
            // No name holds a "q", so the filter leaves no row.
            onNode(isFocused()).performKeyInput { pressKey(Key.Q) }
            waitUntil(timeoutMillis = 60_000) { runCatching { shown("zeta") }.isFailure }
            // Down on an empty filtered tree must not throw; Escape then clears the filter, so
            // zeta is listed again.
            onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Escape) }
            awaitText("zeta")
        }
    }

    @Test
    fun aNameTypedInTheTopBarFindsItOnEveryStorageAndAResultOpensInItsStorage() {
        // This second drive only holds papers/deep/old-note.txt. A search for "note" therefore
        // matches note.txt on the first drive and old-note.txt on this one.
        val second = File(TestHome.folder, "searchscreen").apply {
            File(this, "papers/deep").mkdirs()
            File(this, "papers/deep/old-note.txt").writeText("old")
        }
        val device = runBlocking {
            StorageTestDevice.start("searchscreen").apply {
                register("searchscreen@example.com")
                send(RequestLocalStorage(LocalDrive(drive.absolutePath)))
                send(RequestLocalStorage(LocalDrive(second.absolutePath)))
                // Waits until both drives are available storages before anything is drawn.
                storage { it.availableStorageIds.size == 2 }
            }
        }
        runComposeUiTest {
            showBrowser(device)
            awaitText("papers")
            // The top bar's search button; the storages' type-to-filter boxes show the icon too.
            onNode(hasContentDescription(MementoDrawables.searchIcon.description()!!) and hasClickAction()).performClick()
            // onNode needs exactly one match, so the search field must be the only node that
            // accepts text at this point.
            onNode(hasSetTextAction()).performTextInput("note")
            awaitText("note.txt")
            shown("old-note.txt").performClick()
            // The result's folders open in its storage's tree, and the dropdown is gone.
            awaitText("deep")
            waitUntil(timeoutMillis = 60_000) { runCatching { shown("note.txt") }.isFailure }
            // shown throws when no displayed node has the text, so this line acts as the
            // assertion.
            shown("old-note.txt")
        }
    }

    @Test
    fun theRootDrawsRegistrationThenTheWelcomeScreenThenTheBrowser() {
        // The device is started but not registered, so the root must first draw the registration
        // screen.
        val device = runBlocking { StorageTestDevice.start("rootscreen") }
        runComposeUiTest {
            show(device) { appState -> MementoUiRoot(appState) }
            awaitText(IdentityStrings.registerOrAddDeviceScreenStrings.signMeUp)
            // Registering moves the root on to the welcome screen, and adding a drive at 151 moves
            // it on to the browser.
            runBlocking { device.register("root@example.com") }
            awaitText(MementoStrings.mementoWelcomeStrings.welcomeToMemento)
            runBlocking { device.send(RequestLocalStorage(LocalDrive(drive.absolutePath))) }
            awaitText("zeta")
        }
    }

    /** A registered device named name, with the test's drive added. */
    private fun deviceWithTheDrive(name: String) = runBlocking {
        // storage suspends until the storage state has at least one available id, so the drive is
        // usable before any test draws.
        StorageTestDevice.start(name).apply {
            register("$name@example.com")
            send(RequestLocalStorage(LocalDrive(drive.absolutePath)))
            storage { it.availableStorageIds.isNotEmpty() }
        }
    }

    /**
     * The storage sub-state is taken from appState.value inside the composable, so it is read
     * again whenever the content recomposes on a new state.
     */
    private fun ComposeUiTest.showBrowser(device: StorageTestDevice) = show(device) { appState ->
        FileBrowserScreen(appState, mutableStateOf(UserFileStorageSubMachine.getUserFileStorageState(appState.value)))
    }

    private fun ComposeUiTest.show(device: StorageTestDevice, content: @androidx.compose.runtime.Composable (androidx.compose.runtime.State<com.evrinor.common.statemachine.SuperState>) -> Unit) {
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            // remember keeps one flow across recompositions. collectAsState starts from
            // currentState, so the first frame already has a state before the flow emits.
            val appState = remember { device.portal.stateFlow() }.collectAsState(device.portal.currentState())
            // Each action blocks the composing thread with runBlocking until device.send returns.
            CompositionLocalProvider(StateMachineCommunicatorLocal provides StateMachineCommunicator { runBlocking { device.send(it) } }) {
                content(appState)
            }
        }
    }

    /**
     * shown throws while the text is missing; runCatching turns that into false, so the check is
     * retried for up to 60 seconds.
     */
    private fun ComposeUiTest.awaitText(text: String) = waitUntil(timeoutMillis = 60_000) { runCatching { shown(text) }.isSuccess }

    /** The first node showing the text that is on screen (a name is also measured off screen). */
    private fun ComposeUiTest.shown(text: String): SemanticsNodeInteraction {
        val all = onAllNodesWithText(text)
        // Indexes from fetchSemanticsNodes are turned into interactions. first throws
        // NoSuchElementException if none of them is displayed.
        return all.fetchSemanticsNodes().indices.map { all[it] }.first { it.isDisplayed() }
    }
}
