package com.evrinor.memento.client.common.storage

import com.evrinor.common.client.compose.util.oauth2.OAuth2ClientPlatformFlowHandler
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.oauth.OAuth2FlowHandler
import com.evrinor.common.serialization.identitySerializationModuleCollection
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.SuperState
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.identity.IdentityTestClient
import com.evrinor.identity.client.common.statemachine.AdderSideStartAddingDeviceUsingExchangePoint
import com.evrinor.identity.client.common.statemachine.ClaimConnectorCode
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.identity.client.common.statemachine.NewDeviceSideStartExchangeByAddingDeviceCredentials
import com.evrinor.identity.client.common.statemachine.RequestConnectorCode
import com.evrinor.identity.client.common.ui.identityUiNavigationTokenSerializersModule
import com.evrinor.memento.client.common.statemachine.createStateMachine
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserState
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserSubMachine
import com.evrinor.memento.client.common.statemachine.registerMementoSubmachines
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.memento.client.compose.mementoUiNavigationTokenSerializersModule
import com.evrinor.memento.common.components.fileWatcher
import com.evrinor.payments.common.serialization.paymentsSerializersModule
import com.evrinor.payments.di.lemonSqueezyPaymentClientDI
import com.evrinor.stubs.server.StandInServer
import com.evrinor.stubs.standInBrowser
import com.evrinor.stubs.standInServer
import com.evrinor.utils.TestHome
import com.evrinor.utils.threads.Portal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.plus
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * One installation of the app as the program builds it (createStateMachine, then
 * registerMementoSubmachines), against the stand-in server; the user's browser allows every sign-in.
 */
class StorageTestDevice private constructor(val portal: Portal<Action, SuperState>, val di: DI) {
    /**
     * Only hands the action to the portal; its effect on state is observed through await or the
     * helpers below.
     */
    suspend fun send(action: Action) = portal.send(action)

    /**
     * Maps every state the portal emits through extract and returns the first projection that
     * passes condition. withTimeout throws a TimeoutCancellationException after 60 seconds without
     * a match, so a stalled flow fails the test instead of hanging it.
     */
    suspend fun <T> await(extract: (SuperState) -> T, condition: (T) -> Boolean): T = withTimeout(60_000) {
        portal.stateFlow().map(extract).first(condition)
    }

    /**
     * The helpers pass a sub-machine's state getter as extract and return the whole state in which
     * the condition first held. For example, storage { it.availableStorageIds.isNotEmpty() }
     * returns the UserFileStorageState from which the caller then reads the single id.
     */
    suspend fun storage(condition: (UserFileStorageState) -> Boolean) = await(UserFileStorageSubMachine::getUserFileStorageState, condition)

    suspend fun memento(condition: (MementoUserState) -> Boolean) = await(MementoUserSubMachine::getMementoUserState, condition)

    suspend fun identity(condition: (IdentityState) -> Boolean) = await(IdentitySubMachine::getIdentityState, condition)

    /**
     * Looked up in the DI container on every read. Tests use it to reach the local and remote
     * storage providers directly.
     */
    val machine: UserFileStorageSubMachine get() = di.direct.instance()

    /**
     * Registers by e-mail and waits for the memento user on the server.
     */
    suspend fun register(email: String): Device {
        // The connector code must exist before it can be claimed, so the wait on potentialUserId
        // comes before ClaimConnectorCode. The test client then supplies the code mailed to that
        // address.
        send(RequestConnectorCode(email))
        identity { it.potentialUserId != null }
        send(ClaimConnectorCode(IdentityTestClient.mailedCode(email), "Laptop"))
        // currentDevice is read from the first state with deviceRegistered set; the !! throws if
        // it is null there.
        val device = identity { it.deviceRegistered }.currentDevice!!
        // Waiting for the memento user lets callers work with storage as soon as this returns.
        memento { it.mementoUser != null }
        return device
    }

    /**
     * Starts the new device's side of linking to this one's user through an exchange point.
     */
    suspend fun link(newDevice: StorageTestDevice) {
        // The adding side opens an exchange point. Its code shows up in addingDeviceState and is
        // handed straight to the new device.
        send(AdderSideStartAddingDeviceUsingExchangePoint)
        val code = identity { it.addingDeviceState?.exchangePointCode != null }.addingDeviceState!!.exchangePointCode!!
        newDevice.send(NewDeviceSideStartExchangeByAddingDeviceCredentials(code, "Phone"))
        // Returns once the new device is registered. The adder's addingDeviceState may still be
        // set at this point, which is why the sync test waits separately for it to become null.
        newDevice.identity { it.deviceRegistered }
    }

    companion object {
        /**
         * The stand-in server, with the app's Dropbox and Microsoft settings pointing at its
         * /dropbox and /microsoft, set before anything reads them.
         */
        val server: StandInServer by lazy {
            // These two ids are set before standInServer is touched, so anything reading them
            // during the server's setup already sees them.
            System.setProperty("evrinor.dropboxClientId", "memento-dropbox-test")
            System.setProperty("evrinor.microsoftClientId", "memento-onedrive-test")
            // The identity address is read only after standInServer has been evaluated, and every
            // other address is built from it. For an address A, for example, the Dropbox token
            // address is A/dropbox/oauth2/token.
            standInServer.also {
                val address = System.getProperty("evrinor.identityAddress")
                System.setProperty("evrinor.paymentsAddress", address)
                System.setProperty("evrinor.dropboxAuthorizeAddress", "$address/dropbox/oauth2/authorize")
                System.setProperty("evrinor.dropboxTokenAddress", "$address/dropbox/oauth2/token")
                System.setProperty("evrinor.dropboxApiAddress", "$address/dropbox")
                System.setProperty("evrinor.dropboxContentAddress", "$address/dropbox")
                System.setProperty("evrinor.microsoftAuthorizeAddress", "$address/microsoft/oauth2/authorize")
                System.setProperty("evrinor.microsoftTokenAddress", "$address/microsoft/oauth2/token")
                System.setProperty("evrinor.microsoftApiAddress", "$address/microsoft")
                identitySerializationModuleCollection = StandInServer.standInSerializersModule +
                    identityUiNavigationTokenSerializersModule + mementoUiNavigationTokenSerializersModule + paymentsSerializersModule
            }
        }

        /**
         * Each device keeps its files under a home folder of its own, named after it, as separate
         * installations do: a device started later in the JVM doesn't load an earlier one's.
         */
        suspend fun start(name: String = "storage"): StorageTestDevice {
            // Reading server forces the lazy setup to run before this device's machine is built.
            server
            // user.home is a JVM-wide property, so it is set just before this device's machine is
            // built; start("phone-2") uses TestHome.folder/phone-2, created if missing. It stays
            // set until the next start.
            System.setProperty("user.home", File(TestHome.folder, name).apply { mkdirs() }.absolutePath)
            // The DI container exists only inside afterMachineCreationBlock. If that block has not
            // run by the time Portal.create returns, reading created at the end throws
            // UninitializedPropertyAccessException.
            lateinit var created: DI
            // Inside the factory the order is: bind the sign-in handler, payments and file
            // watcher; once the machine exists, update CryptoInitializer's Json from this
            // container; then register the memento sub-machines; and only then keep the container.
            val portal = Portal.create<Action, SuperState>(name, Dispatchers.Default) { dispatcher ->
                createStateMachine(
                    dispatcher,
                    customStateMachineDi = {
                        bind<OAuth2FlowHandler>() with singleton { OAuth2ClientPlatformFlowHandler(standInBrowser("allow")) }
                        lemonSqueezyPaymentClientDI()
                        fileWatcher()
                    },
                    afterMachineCreationBlock = { di, stateMachine ->
                        CryptoInitializer.updateJson(di.direct.instance<Json>())
                        stateMachine.registerMementoSubmachines(di)
                        created = di
                    },
                    appUnlockCode = null
                )
            }
            // The device pairs the portal with the container captured while it was built.
            return StorageTestDevice(portal, created)
        }
    }
}
