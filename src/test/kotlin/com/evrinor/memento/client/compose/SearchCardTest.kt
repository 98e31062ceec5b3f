/*
 * Builds a drive on which "report" matches report.pdf at the top and docs/report.txt one folder
 * down, while other.txt does not match. It then draws SearchAndResultsCard alone, with fresh
 * search filter and search UI states provided locally. The typed query reaches the device through
 * the communicator, and results come back into the card through the storage state's
 * filteredSearchResults. The category filter is checked on those same results.
 */
package com.evrinor.memento.client.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.StorageProviderVisible
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.memento.client.common.storage.StorageTestDevice
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchAndResultsCard
import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.TestHome
import java.io.File
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * The search card drawn from the storage state of a device with one local drive: a typed query
 * searches the drive after the pause, and the file-category filter narrows what is shown.
 */
@OptIn(ExperimentalTestApi::class)
@Timeout(180)
class SearchCardTest {
    @Test
    fun aTypedQueryShowsTheDrivesMatchesAndACategoryFilterNarrowsThem() = runComposeUiTest {
        val drive = File(TestHome.folder, "searched").apply { mkdirs() }
        File(drive, "report.pdf").writeText("pdf")
        File(drive, "docs").mkdirs()
        File(drive, "docs/report.txt").writeText("text")
        File(drive, "other.txt").writeText("other")
        val device = runBlocking {
            StorageTestDevice.start().apply {
                register("searcher@example.com")
                send(RequestLocalStorage(LocalDrive(drive.absolutePath)))
                // Waits until one storage is a local provider.
                val state = storage { s -> s.individualStorageStates.values.any { it.supportedStorageProvider == SupportedStorageProviderType.LOCAL } }
                // single throws unless exactly one storage id is available; that storage is made
                // visible so it is searched.
                send(StorageProviderVisible(state.availableStorageIds.single()))
            }
        }
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            val appState = remember { device.portal.stateFlow() }.collectAsState(device.portal.currentState())
            // Read again on each new state, so the card's results follow the machine.
            val storage = UserFileStorageSubMachine.getUserFileStorageState(appState.value)
            // The two search states are kept with remember so they survive recompositions caused
            // by new machine states.
            CompositionLocalProvider(
                StateMachineCommunicatorLocal provides StateMachineCommunicator { runBlocking { device.send(it) } },
                FileBrowserLocalProviders.SearchFilterStateProvider provides remember { mutableStateOf(FileBrowserLocalProviders.SearchFilterState()) },
                FileBrowserLocalProviders.SearchStateProvider provides remember { mutableStateOf(FileBrowserLocalProviders.SearchUiState()) },
            ) {
                // Only the storage's filtered results and per-storage states matter here; the flag
                // and the three callbacks are inert.
                SearchAndResultsCard(storage.filteredSearchResults, storage.individualStorageStates, false, {}, {}, {})
            }
        }
        onNode(hasSetTextAction()).performTextInput("report")
        // Both matches must appear, including the one inside docs, before the query counts as
        // searched.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("report.pdf")).fetchSemanticsNodes().isNotEmpty() && onAllNodes(hasText("report.txt")).fetchSemanticsNodes().isNotEmpty() }
        // other.txt lacks "report" and must never be listed.
        onNodeWithText("other.txt").assertDoesNotExist()

        onNodeWithText("File category").performClick()
        // Opens the category menu and ticks PDF; nothing is filtered yet while the menu stays
        // open.
        onNodeWithText("PDF").performClick()
        // A click beside the open menu closes it, which applies the filter.
        onAllNodes(isRoot())[0].performMouseInput { click(Offset(1f, 1f)) }
        // Once the menu closes, report.txt drops out and report.pdf stays.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("report.txt")).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("report.pdf").assertExists()
    }
}
