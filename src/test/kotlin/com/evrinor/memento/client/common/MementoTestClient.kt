/*
 * Sets up and drives one Memento app installation in tests, with more bindings than
 * IdentityTestClient. await maps each SuperState from the Portal through an extractor and suspends
 * until a predicate holds; memento, navigation, identity and payments pass the matching
 * sub-machine getter to it. register repeats the e-mail code flow using
 * IdentityTestClient.mailedCode. link starts a second installation and joins it to this one's user
 * through an exchange point code. component resolves any bound type from the installation's DI, so
 * tests reach managers and use-case clients directly.
 */
package com.evrinor.memento.client.common

import com.evrinor.common.client.evrinorClientCommonDI
import com.evrinor.common.deployment.getRootSignaturePublicKey
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.serialization.identitySerializationModuleCollection
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.STATE_MACHINE_SCOPE
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.StateMachineEnviroment
import com.evrinor.common.statemachine.SuperState
import com.evrinor.common.statemachine.TestStateMachine
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.identity.IdentityTestClient
import com.evrinor.identity.client.common.component.installAuth
import com.evrinor.identity.client.common.identityClientDI
import com.evrinor.identity.client.common.statemachine.AdderSideStartAddingDeviceUsingExchangePoint
import com.evrinor.identity.client.common.statemachine.ClaimConnectorCode
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.identity.client.common.statemachine.NewDeviceSideStartExchangeByAddingDeviceCredentials
import com.evrinor.identity.client.common.statemachine.RequestConnectorCode
import com.evrinor.identity.client.common.ui.identityUiNavigationTokenSerializersModule
import com.evrinor.stubs.standInServer
import com.evrinor.memento.client.common.component.memento_user.mementoUserManager
import com.evrinor.memento.client.common.component.sync.mementoSyncManager
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserState
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserSubMachine
import com.evrinor.memento.client.common.statemachine.memento_user.mementoUserSubmachineDI
import com.evrinor.memento.client.common.statemachine.navigation.NavigationState
import com.evrinor.memento.client.common.statemachine.navigation.NavigationSubMachine
import com.evrinor.memento.client.common.statemachine.navigation.navigationSubmachine
import com.evrinor.memento.client.common.usecase.remote_storage.clientAddRemoteStorageCredentialsUseCaseDI
import com.evrinor.memento.client.common.usecase.user.clientMementoUserCrudUseCaseDI
import com.evrinor.memento.client.common.usecase.user.clientMementoUserSyncUseCase
import com.evrinor.memento.client.compose.mementoUiNavigationTokenSerializersModule
import com.evrinor.payments.client.common.di.paymentsClientDI
import com.evrinor.payments.client.common.statemachine.PaymentState
import com.evrinor.payments.client.common.statemachine.PaymentsSubMachine
import com.evrinor.payments.di.lemonSqueezyPaymentClientDI
import com.evrinor.stubs.server.StandInServer
import com.evrinor.utils.threads.Portal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.modules.plus
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * One installation of the app against the stand-in server: its state machine behind a Portal with
 * the identity, navigation, memento-user and payments sub-machines registered in the order of
 * registerMementoSubmachines, the memento client bindings of this part of mementoClientDI, and the
 * desktop's payments client (lemonSqueezyPaymentClientDI) as startStateMachine adds it.
 */
class MementoTestClient private constructor(val portal: Portal<Action, SuperState>, val di: DI) {
    suspend fun send(action: Action) = portal.send(action)

    /**
     * Generic over the extracted value, so one pipeline and one 30-second timeout serve every
     * sub-machine; the extractor runs on each emitted SuperState.
     */
    suspend fun <T> await(extract: (SuperState) -> T, condition: (T) -> Boolean): T = withTimeout(30_000) {
        portal.stateFlow().map(extract).first(condition)
    }

    suspend fun memento(condition: (MementoUserState) -> Boolean) = await(MementoUserSubMachine::getMementoUserState, condition)

    suspend fun navigation(condition: (NavigationState) -> Boolean) = await(NavigationSubMachine::getNavigationState, condition)

    suspend fun identity(condition: (IdentityState) -> Boolean) = await(IdentitySubMachine::getIdentityState, condition)

    suspend fun payments(condition: (PaymentState) -> Boolean) = await(PaymentsSubMachine::getPaymentState, condition)

    /**
     * inline and reified so the type argument reaches Kodein's instance(); a type without a
     * binding makes Kodein throw at the call.
     */
    inline fun <reified T : Any> component(): T = di.direct.instance()

    suspend fun register(email: String): Device {
        send(RequestConnectorCode(email))
        // Waiting for potentialUserId first means mailedCode finds a message.
        identity { it.potentialUserId != null }
        send(ClaimConnectorCode(IdentityTestClient.mailedCode(email), "Laptop"))
        // The device name is fixed to Laptop here, and the !! relies on a registered state holding
        // its current device.
        return identity { it.deviceRegistered }.currentDevice!!
    }

    /**
     * Links a new installation to this one's user through an exchange point.
     */
    suspend fun link(storageName: String): MementoTestClient {
        // The new installation has its own storage name, so it starts as a separate client with no
        // device.
        val phone = start(storageName)
        send(AdderSideStartAddingDeviceUsingExchangePoint)
        // The adder publishes the exchange point code in addingDeviceState; the phone then sends
        // it as its credentials under the device name Phone.
        val code = identity { it.addingDeviceState?.exchangePointCode != null }.addingDeviceState!!.exchangePointCode!!
        phone.send(NewDeviceSideStartExchangeByAddingDeviceCredentials(code, "Phone"))
        // Returns only after the phone reports a registered device, so callers can use it straight
        // away.
        phone.identity { it.deviceRegistered }
        return phone
    }

    companion object {
        suspend fun start(storageName: String): MementoTestClient {
            // Referenced so standInServer is initialized before StandInServer's serializers module
            // is read below.
            standInServer
            // The navigation tokens join the serializers (the stand-in's: common, identity, memento,
            // payments), as the program's start joins them.
            identitySerializationModuleCollection = StandInServer.standInSerializersModule +
                identityUiNavigationTokenSerializersModule + mementoUiNavigationTokenSerializersModule
            // Set by the also block inside the factory; start reads it only after Portal.create
            // has returned.
            lateinit var environment: StateMachineEnviroment
            val portal = Portal.create<Action, SuperState>("memento-$storageName", Dispatchers.Default) { dispatcher ->
                StateMachineEnviroment(dispatcher, {
                    evrinorClientCommonDI(customStorageName = storageName, clientConfiguration = { directDI -> installAuth(directDI) })
                    identityClientDI()
                    // The memento user, navigation, use-case, sync, user-manager and payments
                    // bindings added here are what MementoUserTest later resolves through
                    // component().
                    mementoUserSubmachineDI()
                    navigationSubmachine()
                    clientMementoUserCrudUseCaseDI()
                    clientAddRemoteStorageCredentialsUseCaseDI()
                    clientMementoUserSyncUseCase()
                    mementoSyncManager()
                    mementoUserManager()
                    paymentsClientDI()
                    bind<SignaturePublicKey>("RootSignaturePublicKey") with singleton { getRootSignaturePublicKey() }
                    // One TestStateMachine singleton in the state machine scope; all four
                    // sub-machines below register on this instance.
                    bind<StateMachine> { singleton { TestStateMachine(instance(STATE_MACHINE_SCOPE)) } }
                    lemonSqueezyPaymentClientDI()
                }, {
                    // Registration order is identity, navigation, memento user, payments.
                    direct.instance<StateMachine>().apply {
                        registerSubMachine(direct.instance<IdentitySubMachine>())
                        registerSubMachine(direct.instance<NavigationSubMachine>())
                        registerSubMachine(direct.instance<MementoUserSubMachine>())
                        registerSubMachine(direct.instance<PaymentsSubMachine>())
                    }
                }).also { environment = it }
            }
            // The DI captured from the environment backs component() for this installation.
            return MementoTestClient(portal, environment.di)
        }
    }
}
