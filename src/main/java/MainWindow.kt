import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState

import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment

import kotlinx.atomicfu.AtomicRef

@Composable
fun MainWindow(
    applicationScope: ApplicationScope,
    windowState: WindowState,
    externalStopper: AtomicRef<(() -> Unit)?>,
    shouldShowUnlock: State<Boolean>,
    stateMachineReady: State<Boolean>,
    unsupportedVersion: MutableState<Boolean>
) {

    // An exhaustive when means a new DeploymentEnvironment must be given a title here. Otherwise
    // it won't compile.
    val windowTitle = when (selectedEnvironment) {
        DeploymentEnvironment.TEST -> "mementō-test"
        DeploymentEnvironment.DEV -> "mementō-dev"
        DeploymentEnvironment.STAGING -> "mementō-staging"
        DeploymentEnvironment.PRODUCTION -> "mementō"
    }

    // remember keyed on applicationScope keeps one close handler across recompositions.
    Window(
        onCloseRequest = remember(applicationScope) {
            {
                println("Dismiss")
                // Closing this window ends the whole application, not just the window.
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
