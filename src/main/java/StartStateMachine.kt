/*
 * Waits for the app unlock code, then builds the client state machine behind a named Portal,
 * adding OAuth2, payment-client and file-watcher bindings to its dependency injection. After the
 * machine is created it updates the crypto layer's Json, registers the submachines and installs a
 * JVM shutdown hook. When Portal.create returns, the portal is stored globally and the ready flag
 * raised. An unsupported serialized version is caught and reported through the caller's flag.
 */
import androidx.compose.runtime.MutableState

import com.evrinor.common.client.components.AppUnlockCodeMechanism
import com.evrinor.common.client.components.ShutdownNotifier
import com.evrinor.common.client.compose.util.oauth2.platformOAuth2ManagerJvm
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.memento.client.common.statemachine.createStateMachine
import com.evrinor.memento.client.common.statemachine.registerMementoSubmachines
import com.evrinor.memento.common.components.fileWatcher
import com.evrinor.payments.di.lemonSqueezyPaymentClientDI
import com.evrinor.utils.threads.Portal
import com.evrinor.utils.versioning.VersionedSerializationException

import kotlinx.serialization.json.Json

import org.kodein.di.direct
import org.kodein.di.instance

public suspend fun startStateMachine(unsupportedVersion: MutableState<Boolean>) {
    // Called before the try, so nothing is created until a code is provided; the code is then
    // passed to the machine.
    val code = AppUnlockCodeMechanism.blockUntilCodeIsProvided()
    try {
        // The notifier inside the creation block is looked up lazily, so that lookup happens only
        // when the shutdown hook actually runs.
        stateMachinePortal = Portal.create("clientStateMachine", otherSideCreator = {
            createStateMachine(
                it,
                customStateMachineDi = {
                    platformOAuth2ManagerJvm()
                    lemonSqueezyPaymentClientDI()
                    fileWatcher()
                },
                afterMachineCreationBlock = { di, stateMachine ->
                    CryptoInitializer.updateJson(di.direct.instance<Json>())
                    stateMachine.registerMementoSubmachines(di)
                    val shutdownNotifier = lazy { di.direct.instance<ShutdownNotifier>() }
                    Runtime.getRuntime().addShutdownHook(
                        ShutdownHookThread(shutdownNotifier)
                    )
                },
                appUnlockCode = code
            )
        })
        // Raised only after the portal is assigned, so code that reads stateMachinePortal once
        // ready finds it set.
        stateMachineReadyFlow.value = true
    } catch (e: VersionedSerializationException.UnsupportedVersionException) {
        println("Unsupported version!")
        // The ready flag stays false here; this flag makes the window show the unsupported-version
        // screen.
        unsupportedVersion.value = true

    }
}
