/*
 * Builds the application's desktop window, titled by the selected deployment environment, whose
 * close request exits the whole application. Its content registers an exit callback in the shared
 * stopper, starts the state machine once, and picks a screen from three caller-owned flags. Once
 * the machine is ready, it hands the UI the machine's state and a communicator that forwards
 * actions to it. The unsupportedVersion flag is also written by startStateMachine.
 */
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState

import com.evrinor.common.client.components.AppUnlockCodeMechanism
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.overlay.OverlayProviders
import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.memento.client.compose.MementoTheme
import com.evrinor.memento.client.compose.MementoUiRoot
import com.evrinor.memento.client.compose.screens.SplashScreenComposable

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.launch

/**
 * Decides only the title and close behaviour; every argument is passed unchanged to
 * MainWindowContent.
 */
@Composable
fun MainWindow(
    applicationScope: ApplicationScope,
    windowState: WindowState,
    externalStopper: AtomicRef<(() -> Unit)?>,
    shouldShowUnlock: State<Boolean>,
    stateMachineReady: State<Boolean>,
    unsupportedVersion: MutableState<Boolean>
) {

    // Used as an expression with no else branch, so a new DeploymentEnvironment case fails
    // compilation here until it gets a title.
    val windowTitle = when (selectedEnvironment) {
        DeploymentEnvironment.TEST -> "mementō-test"
        DeploymentEnvironment.DEV -> "mementō-dev"
        DeploymentEnvironment.STAGING -> "mementō-staging"
        DeploymentEnvironment.PRODUCTION -> "mementō"
    }

    // The close handler is remembered per applicationScope, so recomposition reuses one lambda;
    // closing the window exits the application rather than only hiding the window.
    Window(
        onCloseRequest = remember(applicationScope) {
            {
                println("Dismiss")
                applicationScope.exitApplication()

            }
        },
        state = windowState,
        title = windowTitle,
        resizable = true,
        content = {
            MainWindowContent(
                externalStopper = externalStopper,
                applicationScope = applicationScope,
                shouldShowUnlock = shouldShowUnlock,
                stateMachineReady = stateMachineReady,
                windowState = windowState,
                unsupportedVersion = unsupportedVersion
            )
        }
    )
}

/**
 * Starts the state machine and shows, in this order of precedence, the unsupported-version screen,
 * the unlock screen while the start waits for the code, a splash until the machine is ready, then
 * the app drawn from the machine's state, its actions sent to the machine.
 */
@Composable
fun MainWindowContent(
    externalStopper: AtomicRef<(() -> Unit)?>,
    applicationScope: ApplicationScope,
    shouldShowUnlock: State<Boolean>,
    stateMachineReady: State<Boolean>,
    windowState: WindowState,
    unsupportedVersion: MutableState<Boolean>
) {
    // An uncaught error on any thread ends the application, so that main() shows the crash window.
    externalStopper.value = { applicationScope.exitApplication() }
    // Keyed on Unit, so the start runs once for this composition and waits for the unlock code;
    // the coroutine is cancelled if the content leaves the composition.
    LaunchedEffect(Unit) {
        startStateMachine(unsupportedVersion)
    }
    // Scope bound to this composable, used to launch actions sent through the communicator below.
    val scope = rememberCoroutineScope()
    // The unlock check comes before readiness because startStateMachine waits for that code before
    // it builds the machine.
    when {
        unsupportedVersion.value -> MementoTheme { UnsupportedVersionScreen() }
        // Each submitted code goes to the same mechanism whose blockUntilCodeIsProvided the start
        // routine waits on.
        shouldShowUnlock.value -> MementoTheme { UnlockScreen { AppUnlockCodeMechanism.provideUnlockCode(it) } }
        !stateMachineReady.value -> MementoTheme { SplashScreenComposable() }
        else -> {
            // The portal is read only in this branch, after readiness; the flow is remembered so
            // recomposition does not recreate it, and the portal's current state seeds the value.
            val appState = remember { stateMachinePortal.stateFlow() }.collectAsState(stateMachinePortal.currentState())
            // Both values are remembered, so children keep the same communicator and progress-card
            // state across recompositions; each action is launched in its own coroutine, so UI
            // callers need not suspend.
            CompositionLocalProvider(
                StateMachineCommunicatorLocal provides remember { StateMachineCommunicator { scope.launch { sendToStateMachine(it) } } },
                OverlayProviders.progressCardStateProvider provides remember { mutableStateOf(OverlayProviders.ProgressCardState()) }
            ) {
                MementoUiRoot(appState)
            }
        }
    }
}
