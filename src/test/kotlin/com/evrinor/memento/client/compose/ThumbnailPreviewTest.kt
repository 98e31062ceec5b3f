/*
 * Builds a Dropbox account whose root holds a 40 by 30 PNG, then uses the device's state machine
 * to list that root and request the picture's thumbnail. ShowThumbnail is drawn from the device
 * state, and the file-browser UI state comes in through a composition local. Every action is
 * forwarded and recorded. Clicking the exit icon must hide the preview, send only RemoveThumbnails
 * and leave the device state without a thumbnail. The class timeout bounds all of the waits
 * together.
 */
package com.evrinor.memento.client.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.RemoveThumbnails
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.common.statemachine.storage.StorageProviderVisible
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowThumbnail
import com.evrinor.memento.client.common.storage.StorageTestDevice
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.ShowThumbnail
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.FileBrowserUiState
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * The preview of a cloud account's picture: the thumbnail the state machine fetched is loaded by
 * coil and shown under the file's name; the exit icon closes the preview and drops the thumbnail.
 */
@OptIn(ExperimentalTestApi::class)
@Timeout(180)
class ThumbnailPreviewTest {
    @Test
    fun aCloudPicturesThumbnailIsShownUnderItsNameAndClosedByTheExitIcon() = runComposeUiTest {
        val sent = CopyOnWriteArrayList<Action>()
        val device = runBlocking { StorageTestDevice.start("thumbnails").apply { register("pictures@example.com") } }
        // The picture is written into the server's Dropbox data folder before the account is
        // added, so the first listing of that root already contains holiday.png.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(StorageTestDevice.server.dataFolder, "dropbox/holiday.png"))
        val picture = runBlocking {
            // Adds a Dropbox account for the registered address; the wait on the next line returns
            // once a storage id is available, and single() requires exactly one.
            device.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.DROPBOX, "pictures@example.com"))
            val dropbox = device.storage { it.availableStorageIds.isNotEmpty() }.availableStorageIds.single()
            // The wait after this line needs the root's children, which it expects to load once
            // the storage is marked visible.
            device.send(StorageProviderVisible(dropbox))
            // first throws if holiday.png is missing from the listing, and the cast fails if the
            // item is not a file.
            val picture = device.storage { it.loadedFoldersMap[dropbox]?.children != null }.loadedFoldersMap[dropbox]!!
                .children!!.first { it.mementoFileItem.name == "holiday.png" }.mementoFileItem as MementoFile
            // The thumbnail is requested before any content is set, so the preview starts from a
            // device state that either already holds the thumbnail or receives it shortly after.
            device.send(UserRequestedShowThumbnail(picture))
            picture
        }
        val focus = FocusRequester()
        // The thumbnail view starts out visible and is given the requester under key 0; the Box
        // below attaches that requester and is focusable, so any request made through it finds a
        // node.
        val uiState = mutableStateOf(FileBrowserUiState(isThumbnailViewVisible = true, storageFocusRequesterMap = mapOf(0 to focus)))
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            val appState = remember { device.portal.stateFlow() }.collectAsState(device.portal.currentState())
            CompositionLocalProvider(
                StateMachineCommunicatorLocal provides StateMachineCommunicator { sent += it; runBlocking { device.send(it) } },
                FileBrowserLocalProviders.FileBrowserScreenStateProvider provides uiState,
            ) {
                Box(Modifier.focusRequester(focus).focusable())
                if (uiState.value.isThumbnailViewVisible) {
                    // The storage state is recomputed from appState.value on each recomposition,
                    // so a thumbnail that arrives later still reaches the preview.
                    ShowThumbnail(uiState, UserFileStorageSubMachine.getUserFileStorageState(appState.value), picture, true, 1200.dp)
                }
            }
        }
        // The name heads the preview once coil has loaded the image.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("holiday.png")).fetchSemanticsNodes().isNotEmpty() }
        // The failure text must be absent as well, so a preview that shows the name but failed to
        // load the image does not pass.
        onNodeWithText("Preview could not be loaded.").assertDoesNotExist()
        // The !! fails the test if the exit icon has no description to search by.
        onNodeWithContentDescription(com.evrinor.memento.client.common.ui.drawables.MementoDrawables.exitIcon.description()!!).performClick()
        // Lets the click's state change and the action it sends settle before the assertions run.
        waitForIdle()
        assertFalse(uiState.value.isThumbnailViewVisible)
        assertEquals(listOf<Action>(RemoveThumbnails), sent)
        // Blocks until the device state has no thumbnail; if it never clears, the class timeout
        // fails the test.
        runBlocking { device.storage { it.thumbnail == null } }
    }
}
