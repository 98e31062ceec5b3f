/*
 * Drives the Overlay composable with a SuperState that holds one copy submachine, and checks its
 * notifications and progress card. CopyOperation and CopyState supply a minimal
 * OperationDescription and HasOperations, and superState wraps the tracking under the key "copy".
 * overlayTest composes Overlay with a communicator that records each Action and a progress card
 * that is shown or hidden. It then hands the mutable state to the test body, which changes the
 * state to drive the overlay.
 */
package com.evrinor.common.client.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.compose.overlay.Overlay
import com.evrinor.common.client.compose.overlay.OverlayProviders
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.localization.initializeLocalization
import com.evrinor.common.localization.LocalizedStringProvider
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.CancelOperation
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.OperationDescription
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.PauseOperation
import com.evrinor.common.statemachine.ResumeOperation
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.SubMachineOperationTracking
import com.evrinor.common.statemachine.SuperState
import com.evrinor.generated.localization.evrinor_common.EvrinorCommonLocalizationRegistry
import com.evrinor.utils.locale.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.Instant

data class CopyOperation(val name: String, val paused: Boolean = false) : OperationDescription {
    /**
     * A fixed start time, so the operation does not depend on when the test runs.
     */
    override val timeStarted = Instant.fromEpochSeconds(0)
    override fun operationTypeDescription() = "Copy"
    override fun operationTypeIcon() = EvriNorDrawables.operationsIcon
    override fun description() = name
    /**
     * The expected notice "Copy photo.jpg Succeeded. All done" begins with this text.
     */
    override fun notificationContent() = "Copy $name"
    override fun isCancellable() = true
    override fun isPaused() = paused
}

data class CopyState(override val operations: SubMachineOperationTracking<CopyOperation>) : State, HasOperations<CopyOperation, CopyState> {
    /**
     * Casts the tracking back to CopyOperation, the type this state was built with.
     */
    @Suppress("UNCHECKED_CAST")
    override fun updateOperations(newOperations: SubMachineOperationTracking<*>) =
        copy(operations = newOperations as SubMachineOperationTracking<CopyOperation>)
}

fun superState(operations: SubMachineOperationTracking<CopyOperation>) =
    SuperState("test", submachineStates = mapOf("copy" to CopyState(operations)))

@OptIn(ExperimentalTestApi::class)
class OverlayTest {
    // Initialised with the common registry and US English before any content is composed, so the
    // texts come out as the English strings the assertions expect.
    init {
        initializeLocalization(object : LocalizedStringProvider() {
            init { addRegistry(EvrinorCommonLocalizationRegistry) }
        }, Locale("en_US"))
    }

    // Collects each Action the overlay sends, in order. The progress-card test compares against
    // it.
    private val actions = mutableListOf<Action>()

    // Each call starts its own compose test. The block runs after setContent and receives the
    // state it may change.
    private fun overlayTest(state: SuperState, showProgressCard: Boolean, block: androidx.compose.ui.test.ComposeUiTest.(androidx.compose.runtime.MutableState<SuperState>) -> Unit) = runComposeUiTest {
        val appState = mutableStateOf(state)
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            CompositionLocalProvider(
                StateMachineCommunicatorLocal provides StateMachineCommunicator { actions += it },
                OverlayProviders.progressCardStateProvider provides mutableStateOf(OverlayProviders.ProgressCardState(showProgressCard)),
            ) {
                Overlay(appState)
            }
        }
        block(appState)
    }

    @Test
    fun aCompletedOperationIsNotifiedAndTheNotificationGoesAfterItsTime() = overlayTest(superState(SubMachineOperationTracking("copy")), false) { appState ->
        mainClock.autoAdvance = false
        // Because autoAdvance is off, time moves only through advanceTimeBy. The success notice
        // shows after 1 second and is gone 5 seconds later.
        appState.value = superState(
            SubMachineOperationTracking<CopyOperation>("copy").addOperationWithSpecificId(7u, CopyOperation("photo.jpg"))
                .completeOperation(7u, OperationStatus.SUCCESS, "All done")
        )
        mainClock.advanceTimeBy(1_000)
        onNodeWithText("Copy photo.jpg Succeeded. All done").assertExists()
        mainClock.advanceTimeBy(5_000)
        onNodeWithText("Copy photo.jpg Succeeded. All done").assertDoesNotExist()
    }

    @Test
    fun anAdHocMessageIsShownOnlyBeforeItExpires() = overlayTest(superState(SubMachineOperationTracking("copy")), false) { appState ->
        appState.value = superState(
            SubMachineOperationTracking<CopyOperation>("copy").addAdHocNotification("Still valid")
                .addAdHocNotification("Too late", Instant.fromEpochSeconds(0))
        )
        // The message that expires at the epoch start is already past, so only the one with no
        // given expiry is shown.
        mainClock.advanceTimeBy(1_000)
        onNodeWithText("Still valid").assertExists()
        onNodeWithText("Too late").assertDoesNotExist()
    }

    @Test
    fun theProgressCardListsOperationsAndSendsPauseResumeAndCancel() {
        // Operation 1 is running, 2 is paused, and 3 has failed with an empty message. The card
        // must list all three and the FAILURE status.
        val operations = SubMachineOperationTracking<CopyOperation>("copy")
            .addOperationWithSpecificId(1u, CopyOperation("a.txt"))
            .addOperationWithSpecificId(2u, CopyOperation("b.txt", paused = true))
            .addOperationWithSpecificId(3u, CopyOperation("c.txt"))
            .completeOperation(3u, OperationStatus.FAILURE, "")
        overlayTest(superState(operations), true) {
            listOf("a.txt", "b.txt", "c.txt", "FAILURE").forEach { onNodeWithText(it).assertExists() }
            // There is one Pause button, for the running operation, and one Resume button, for the
            // paused one. The second Cancel button belongs to operation 2.
            onNodeWithText("Pause").performClick()
            onNodeWithText("Resume").performClick()
            onAllNodesWithText("Cancel")[1].performClick()
            assertEquals(listOf<Action>(PauseOperation(1u), ResumeOperation(2u, true), CancelOperation(2u)), actions)
        }
    }
}
