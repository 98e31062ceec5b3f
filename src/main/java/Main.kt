/*
 * Starts the desktop client and exits with 0 or 1 when the main window closes. Before any UI it
 * quits if another instance is running, then builds the serializer module collection, localization
 * registries, crypto libraries and platform logger. The main window runs inside application(),
 * while two paths capture failures into the shared lastErrorState: the default uncaught exception
 * handler and the window exception handler factory. Once application() returns, a recorded error
 * opens a small crash window offering to send a report; otherwise the process exits with 0.
 */
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.singleWindowApplication

import com.evrinor.common.client.components.AppUnlockCodeMechanism
import com.evrinor.common.client.compose.ExternalFileHandlerComposition
import com.evrinor.common.client.compose.ExternalFileHandlerLocal
import com.evrinor.common.client.compose.util.PlatformExternalFileHandler
import com.evrinor.common.client.reporting.CommonAcraReporter
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.common.localization.LocalizedStringProvider
import com.evrinor.common.localization.initializeLocalization
import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.common.serialization.identitySerializationModuleCollection
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.SuperState
import com.evrinor.generated.localization.identity_common.IdentityCommonLocalizationRegistry
import com.evrinor.generated.localization.evrinor_common.EvrinorCommonLocalizationRegistry
import com.evrinor.generated.localization.memento_common.MementoCommonLocalizationRegistry
import com.evrinor.identity.client.common.ui.identityUiNavigationTokenSerializersModule
import com.evrinor.identity.common.serialization.IdentitySerializersModule
import com.evrinor.memento.client.compose.mementoUiNavigationTokenSerializersModule
import com.evrinor.memento.client.desktop.DesktopLoggerFunctions
import com.evrinor.memento.client.desktop.LibraryLoadHelper
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.serialization.mementoSerializersModule
import com.evrinor.payments.common.serialization.paymentsSerializersModule
import com.evrinor.utils.JvmOperatingSystem
import com.evrinor.utils.SingleInstanceEnforcer
import com.evrinor.utils.jvmOperatingSystem
import com.evrinor.utils.locale.Locale
import com.evrinor.utils.logging.LogToFileLogger
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.serialization.UByteArraySerializer
import com.evrinor.utils.threads.Portal
import com.evrinor.utils.versioning.buildVersionName

import java.awt.Window
import kotlin.UByteArray
import kotlin.system.exitProcess
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.plus

// Global state machine portal, shared by the whole application
lateinit var stateMachinePortal: Portal<Action, SuperState>

// Whether the state machine has finished starting up
var stateMachineReadyFlow = MutableStateFlow<Boolean>(false)

@OptIn(ExperimentalComposeUiApi::class)
fun main() {
    println("Build version ${buildVersionName}")
    // The check is keyed on the selected environment's name plus "memento". Despite the variable's
    // name, true means another instance is already running, so this launch exits quietly with
    // status 0.
    val isSingleInstance = SingleInstanceEnforcer.isAppAlreadyRunning(selectedEnvironment.name, "memento")
    if (isSingleInstance) {
        exitProcess(0)
    }
    // Register module for identity entities serialization
    identitySerializationModuleCollection = evrinorCommonSerializersModule + IdentitySerializersModule.identitySerializersModule + identityUiNavigationTokenSerializersModule + mementoUiNavigationTokenSerializersModule + mementoSerializersModule + paymentsSerializersModule

    // The registries are added in the anonymous provider's init block, so they exist before
    // initializeLocalization sees the provider; en_US is the starting locale.
    initializeLocalization(object : LocalizedStringProvider() {
        init {
            addRegistry(EvrinorCommonLocalizationRegistry)
            addRegistry(IdentityCommonLocalizationRegistry)
            addRegistry(MementoCommonLocalizationRegistry)
        }
    }, Locale("en_US"))

    // runBlocking holds the main thread until crypto initialization finishes, so no window or
    // coroutine can run before the libraries are ready. The Json passed in has a contextual
    // UByteArray serializer and allows structured map keys.
    runBlocking {
        println("Crypto initializer!")
        val json = Json {
            allowStructuredMapKeys = true
            serializersModule = SerializersModule {
                contextual(UByteArray::class, UByteArraySerializer)
            }
        }
        LibraryLoadHelper.cryptoInitWhenLibsMovedToSystem(json)
    }

    //Setting up logger
    LoggerFactory.setLoggerFunctions(if (jvmOperatingSystem != JvmOperatingSystem.MAC && jvmOperatingSystem != JvmOperatingSystem.WINDOWS) {
        // Every platform other than macOS and Windows uses DesktopLoggerFunctions; those two write
        // to a file logger named "memento".
        DesktopLoggerFunctions
    } else {
        LogToFileLogger("memento")
    })

    val logger = LoggerFactory.createLogger("Main")

    // With Dispatchers.Unconfined, launch runs its block at once on the calling thread until the
    // first suspension. The block below never suspends, so systemApiProvider is assigned before
    // launch returns.
    val appScope = CoroutineScope(Dispatchers.Unconfined)

    // Compose state that the reporter below sets to true; MainWindow receives it, so setting it
    // triggers recomposition of whatever reads it.
    val unsupportedVersion = mutableStateOf(false)
    appScope.launch {
        systemApiProvider = object: SystemApiProviderBase() {
            // The returned lambda reads LocalizedString.currentLanguage on every call, so callers
            // get the language in effect at that moment, not at startup.
            override fun localeRuntimeProvider(): () -> Locale = {
                Locale(LocalizedString.currentLanguage)
            }

            override fun unsupportedVersionReporter(): (String) -> Unit {
                return {
                    unsupportedVersion.value = true
                }
            }
        }
    }

    // The single error slot for both capture paths: the delegated lastError writes into this same
    // state object that ExceptionHandlerFactory receives, so the later error overwrites an earlier
    // one.
    val lastErrorState = mutableStateOf<Throwable?>(null)
    var lastError by lastErrorState

    // Holds an optional action to run after an uncaught exception. It starts null and is passed to
    // MainWindow; before the crash window it becomes exitProcess(1).
    val externalStopper: AtomicRef<(() -> Unit)?> = atomic(null)

    // The handler itself does not end the process. It only logs, stores the error and invokes
    // externalStopper if one is set.
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        logger.debug("Uncaught exception! $error")
        error.printStackTrace()
        lastError = error
        externalStopper.value?.invoke()
    }

    // exitProcessOnExit = false makes application() return when its windows close, so the error
    // check below can run.
    application(exitProcessOnExit = false) {
        val state = rememberWindowState()
        state.placement = WindowPlacement.Maximized

        // Both values read false until their flows emit, so MainWindow sees "not ready" and "no
        // unlock screen" at first.
        val stateMachineReady = stateMachineReadyFlow.collectAsState(false)
        val shouldShowUnlock = AppUnlockCodeMechanism.shouldShowUnlockScreenFlow().collectAsState(false)

        // Errors thrown inside window code are stored in lastError and close the window, so they are
        // shown in the crash window once application() returns.
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides ExceptionHandlerFactory(lastErrorState), ExternalFileHandlerLocal provides ExternalFileHandlerComposition(PlatformExternalFileHandler
        ())) {

            // this is the ApplicationScope, handed over together with all shared state so
            // MainWindow can end the application.
            MainWindow(this, state, externalStopper, shouldShowUnlock, stateMachineReady, unsupportedVersion)
        }
    }
    // Read only after application() has returned, so it reflects the last error from either
    // capture path.
    if (lastError != null) {
        logger.debug("Last error was not null ${lastError}")
        // An uncaught error while the crash window shows ends the process too. A report that cannot
        // be sent is only logged, and the window stays.
        externalStopper.value = { exitProcess(1) }
        // A floating 420×180 dp window centered on screen; exitProcessOnExit = false lets the
        // final exitProcess(1) below decide the status.
        singleWindowApplication(exitProcessOnExit = false, state = WindowState(WindowPlacement.Floating, position = WindowPosition.Aligned(Alignment.Center), size = DpSize(420.dp, 180.dp))) {
            window.title = MementoStrings.mementoCrashDialogStrings.title
            Column {
                Text(MementoStrings.mementoCrashDialogStrings.text, modifier = Modifier.padding(8.dp))
                Row {
                    // The process exits only inside the callback passed to sendReport, so clicking
                    // does not close the window unless that callback runs.
                    Button(onClick = {
                        CommonAcraReporter.sendReport(
                            title = "Uncaught exception in jvm app state machine",
                            cause = lastError
                        ) {
                            exitProcess(1)
                        }
                    }, modifier = Modifier.padding(horizontal = 8.dp)) {
                        Text(MementoStrings.mementoCrashDialogStrings.sendReport())
                    }
                    // Ignore skips the report and exits at once with failure status.
                    Button(onClick = {
                        exitProcess(1)
                    }, modifier = Modifier.padding(horizontal = 8.dp)) {
                        Text(MementoStrings.mementoCrashDialogStrings.ignore())
                    }
                }
            }
        }

        // Reached when the crash window is closed without either button; the status is still 1
        // because an error was recorded.
        exitProcess(1)
    }
    // Reached only when the main window closed with no recorded error.
    exitProcess(0)
}
