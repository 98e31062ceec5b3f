/*
 * Builds the client's application state machine inside a StateMachineEnviroment, which gets a
 * dispatcher, a block that builds the DI container and a block that creates the machine, and
 * returns a RelayStation that carries Actions and SuperStates. The DI block installs the common
 * client module with a custom Json, then the memento, identity and payments modules, a root
 * signature key and the ClientAppStateMachine. The caller's bindings are added after these. The
 * creation block then resolves the machine and hands it to the caller's hook.
 * registerMementoSubmachines takes five sub-machines from the same container and registers them in
 * a fixed order.
 */
package com.evrinor.memento.client.common.statemachine

import com.evrinor.common.client.evrinorClientCommonDI
import com.evrinor.common.deployment.getRootSignaturePublicKey
import com.evrinor.common.serialization.identitySerializationModuleCollection
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.StateMachineEnviroment
import com.evrinor.common.statemachine.STATE_MACHINE_SCOPE
import com.evrinor.common.statemachine.SuperState
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.identity.client.common.identityClientDI
import com.evrinor.identity.client.common.component.installAuth
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.memento.client.common.di.mementoClientDI
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserSubMachine
import com.evrinor.memento.client.common.statemachine.navigation.NavigationSubMachine
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.payments.client.common.di.paymentsClientDI
import com.evrinor.payments.client.common.statemachine.PaymentsSubMachine
import com.evrinor.utils.threads.RelayStation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

fun createStateMachine(
    stateMachineDispatcher: CoroutineDispatcher,
    customStateMachineDi: DI.MainBuilder.() -> Unit,
    afterMachineCreationBlock: (DI, StateMachine) -> Unit,
    appUnlockCode: String?,
    processPreserver: ((Boolean, String) -> Unit)? = null,
): RelayStation<Action, SuperState> {
    return StateMachineEnviroment(
        stateMachineDispatcher,
        {
            println("Building state machine DI")
            evrinorClientCommonDI(
                Json {
                    // Structured map keys let maps with non-primitive keys be encoded as JSON
                    // arrays, and ignoreUnknownKeys makes decoding skip fields the target class
                    // lacks.
                    allowStructuredMapKeys = true
                    serializersModule = identitySerializationModuleCollection
                    ignoreUnknownKeys = true
                },
                clientConfiguration = { directDI ->
                    installAuth(directDI)
                },
            )
            mementoClientDI()
            identityClientDI(appUnlockCode)
            paymentsClientDI()
            // The key is bound under a name, so it must be requested with that same tag, and the
            // singleton calls getRootSignaturePublicKey at most once for this container.
            bind<SignaturePublicKey>("RootSignaturePublicKey") with singleton {
                getRootSignaturePublicKey()
            }

            bind<ClientAppStateMachine> () with singleton {
                ClientAppStateMachine(
                    instance(STATE_MACHINE_SCOPE),
                    di,
                    processPreserver = processPreserver
                )
            }
            // Both StateMachine and ClientAppStateMachine resolve to one shared singleton, so code
            // asking for either type gets the same machine.
            bind<StateMachine> { singleton { instance<ClientAppStateMachine>() } }
            customStateMachineDi()
            println("Done Building state machine DI")
        }, {
            // The object passed to afterMachineCreationBlock is the same one returned here to the
            // environment.
            val createdStateMachine: ClientAppStateMachine = direct.instance()
            afterMachineCreationBlock(this, createdStateMachine)
            createdStateMachine
        })

}


/**
 * Each sub-machine is resolved from di, so its binding must be in that container, and registration
 * follows the order of the calls below.
 */
fun StateMachine.registerMementoSubmachines(di: DI) {
    val identitySubMachine: IdentitySubMachine = di.direct.instance()
    registerSubMachine(identitySubMachine)
    val navigationSubMachine: NavigationSubMachine = di.direct.instance()

    registerSubMachine(navigationSubMachine)

    val mementoUserSubMachine: MementoUserSubMachine = di.direct.instance()
    registerSubMachine(mementoUserSubMachine)

    val remoteStorageSubMachine: UserFileStorageSubMachine = di.direct.instance()
    registerSubMachine(remoteStorageSubMachine)

    val paymentsSubMachine: PaymentsSubMachine = di.direct.instance()
    registerSubMachine(paymentsSubMachine)
}
