/*
 * Builds and drives a single app installation for tests. start creates a Portal whose state
 * machine gets its bindings from the common client, identity and test DI modules. register runs
 * the e-mail code flow, and await maps the Portal's SuperState flow to IdentityState and suspends
 * until a predicate holds. mailedCode reads codes from standInServer's mailbox, so callers must
 * first wait for potentialUserId. keys resolves ClientKeyManagement from the client's DI on every
 * read.
 */
package com.evrinor.identity

import com.evrinor.common.client.evrinorClientCommonDI
import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.deployment.getRootSignaturePublicKey
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.STATE_MACHINE_SCOPE
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.StateMachineEnviroment
import com.evrinor.common.statemachine.SuperState
import com.evrinor.common.statemachine.TestStateMachine
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.identity.client.common.component.installAuth
import com.evrinor.identity.client.common.identityClientDI
import com.evrinor.identity.client.common.statemachine.ClaimConnectorCode
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.identity.client.common.statemachine.RequestConnectorCode
import com.evrinor.stubs.standInServer
import com.evrinor.utils.threads.Portal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * One installation of the app: its state machine behind a Portal with the identity sub-machine as
 * identityClientDI binds it, its own storage, and HTTP requests signed by the authentication plugin.
 */
class IdentityTestClient private constructor(val portal: Portal<Action, SuperState>, val di: DI) {
    val keys: ClientKeyManagement get() = di.direct.instance()

    suspend fun send(action: Action) = portal.send(action)

    /**
     * withTimeout turns a predicate that never holds into a TimeoutCancellationException after 30
     * seconds instead of a hang.
     */
    suspend fun await(condition: (IdentityState) -> Boolean): IdentityState = withTimeout(30_000) {
        portal.stateFlow().map { IdentitySubMachine.getIdentityState(it) }.first(condition)
    }

    /**
     * Registers by e-mail with the code the stand-in mailed.
     */
    suspend fun register(email: String, deviceName: String = "Laptop"): Device {
        send(RequestConnectorCode(email))
        // Without this wait lastMessageTo could still be null and mailedCode's !! would throw.
        await { it.potentialUserId != null }
        send(ClaimConnectorCode(mailedCode(email), deviceName))
        // The !! relies on a registered state also holding its current device.
        return await { it.deviceRegistered }.currentDevice!!
    }

    companion object {
        suspend fun start(storageName: String): IdentityTestClient {
            // Referencing standInServer ensures it is initialized before the client sends
            // anything.
            standInServer
            // Filled by the also block inside the factory; reading environment.di below requires
            // that Portal.create has already called the factory.
            lateinit var environment: StateMachineEnviroment
            val portal = Portal.create<Action, SuperState>("identity-$storageName", Dispatchers.Default) { dispatcher ->
                StateMachineEnviroment(dispatcher, {
                    // customStorageName = storageName is what keeps two clients with different
                    // names apart; installAuth receives the DI when the client is configured.
                    evrinorClientCommonDI(customStorageName = storageName, clientConfiguration = { directDI -> installAuth(directDI) })
                    identityClientDI()
                    bind<SignaturePublicKey>("RootSignaturePublicKey") with singleton { getRootSignaturePublicKey() }
                    // A singleton TestStateMachine in the state machine scope, so the registration
                    // block below gets the same instance each time.
                    bind<StateMachine> { singleton { TestStateMachine(instance(STATE_MACHINE_SCOPE)) } }
                }, {
                    // Runs with the finished DI and registers IdentitySubMachine on that state
                    // machine.
                    direct.instance<StateMachine>().apply { registerSubMachine(direct.instance<IdentitySubMachine>()) }
                }).also { environment = it }
            }
            return IdentityTestClient(portal, environment.di)
        }

        /**
         * The code is the text after the last space of the latest mail to that address; a mail
         * ending in "is 042137" gives 042137, and no mail makes the !! throw.
         */
        fun mailedCode(email: String): String = standInServer.mailbox.lastMessageTo(email)!!.substringAfterLast(' ')
    }
}
