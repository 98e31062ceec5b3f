/*
 * Composes the main window's content in a Compose UI test and checks when the state machine
 * reports ready. showMainWindowContent assigns the serialization modules and composes
 * MainWindowContent with a no-op application scope and fresh window states. waitFor polls the
 * semantics tree for a matching node. MainWindowContentTest expects the register screen, tagged
 * emailTextFieldTag, and stateMachineReadyFlow true. UnlockCodeStartTest first sets an access code
 * and expects readiness to wait until the right code is typed.
 */
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.evrinor.common.client.clientTestDI
import com.evrinor.common.client.components.AppLockManager
import com.evrinor.common.client.components.AppUnlockCodeMechanism
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.serialization.identitySerializationModuleCollection
import com.evrinor.identity.client.common.ui.identityUiNavigationTokenSerializersModule
import com.evrinor.memento.client.compose.mementoUiNavigationTokenSerializersModule
import com.evrinor.stubs.server.StandInServer
import com.evrinor.stubs.standInServer
import kotlinx.atomicfu.atomic
import kotlinx.serialization.modules.plus
import org.kodein.di.direct
import org.kodein.di.instance
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Draws the main window's content as main() does, against the stand-in server with a fresh home.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.showMainWindowContent() {
    // Evaluated only to force its initialisation before the modules are assigned and the content
    // is composed.
    standInServer
    // Assigned before setContent, so the combined modules are in place when composition starts.
    identitySerializationModuleCollection = StandInServer.standInSerializersModule +
        identityUiNavigationTokenSerializersModule + mementoUiNavigationTokenSerializersModule
    setContent {
        // Set inside the content block, before MainWindowContent is composed.
        EvriNorTextStyles.evrinorFont = barlowFontFamily()
        MainWindowContent(
            externalStopper = atomic(null),
            applicationScope = object : ApplicationScope { override fun exitApplication() {} },
            shouldShowUnlock = AppUnlockCodeMechanism.shouldShowUnlockScreenFlow().collectAsState(false),
            stateMachineReady = stateMachineReadyFlow.collectAsState(false),
            windowState = WindowState(),
            unsupportedVersion = mutableStateOf(false)
        )
    }
}

/**
 * Returns as soon as any node matches. If none appears within 60 seconds, waitUntil fails the test
 * with a timeout.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitFor(matcher: SemanticsMatcher) =
    waitUntil(timeoutMillis = 60_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
class MainWindowContentTest {
    @Test
    fun theStartBuildsTheStateMachineAndDrawsTheRegisterScreen() = runComposeUiTest {
        showMainWindowContent()
        waitFor(hasTestTag("emailTextFieldTag"))
        assertTrue(stateMachineReadyFlow.value)
    }
}

@OptIn(ExperimentalTestApi::class)
class UnlockCodeStartTest {
    @Test
    fun withAnUnlockCodeTheStartWaitsOnTheUnlockScreenUntilTheCodeIsGiven() = runComposeUiTest {
        standInServer
        // The code is set through the DI before the window is shown, so the start finds a code and
        // shows the unlock screen.
        clientTestDI(null).direct.instance<AppLockManager>().setNewAccessCode("2468")
        showMainWindowContent()
        waitFor(hasTestTag("unlockCodeField"))
        // The sleep and waitForIdle give the start time to run, so the false readiness below means
        // it is waiting, not just unfinished.
        Thread.sleep(2_000)
        waitForIdle()
        assertFalse(stateMachineReadyFlow.value)

        // Typing the same code that was set above unlocks the app, and readiness follows.
        onNodeWithTag("unlockCodeField").performTextInput("2468")
        onNodeWithTag("unlockButton").performClick()
        waitFor(hasTestTag("emailTextFieldTag"))
        assertTrue(stateMachineReadyFlow.value)
    }
}
