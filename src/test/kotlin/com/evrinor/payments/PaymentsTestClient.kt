package com.evrinor.payments

import com.evrinor.common.client.evrinorClientCommonDI
import com.evrinor.common.deployment.getRootSignaturePublicKey
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.common.serialization.identitySerializationModuleCollection
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.STATE_MACHINE_SCOPE
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.StateMachineEnviroment
import com.evrinor.common.statemachine.SuperState
import com.evrinor.common.statemachine.TestStateMachine
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.identity.client.common.component.installAuth
import com.evrinor.identity.client.common.identityClientDI
import com.evrinor.identity.client.common.statemachine.ClaimConnectorCode
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.identity.client.common.statemachine.RequestConnectorCode
import com.evrinor.identity.client.common.ui.identityUiNavigationTokenSerializersModule
import com.evrinor.identity.common.serialization.IdentitySerializersModule
import com.evrinor.memento.common.serialization.mementoSerializersModule
import com.evrinor.payments.client.common.di.paymentsClientDI
import com.evrinor.payments.client.common.statemachine.PaymentState
import com.evrinor.payments.client.common.statemachine.PaymentsSubMachine
import com.evrinor.payments.common.serialization.paymentsSerializersModule
import com.evrinor.payments.di.lemonSqueezyPaymentClientDI
import com.evrinor.stubs.server.StandInServer
import com.evrinor.utils.TestHome
import com.evrinor.utils.threads.Portal
import java.io.File
import java.net.ServerSocket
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
 * The stand-in server on a free port, with the settings pointing the app's identity, memento and
 * payments servers at it; then the app's serializers module as Main.kt joins it.
 */
val standInServer: StandInServer by lazy {
    TestHome.folder
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("evrinor.environment", "TEST")
    listOf("identityAddress", "mementoAddress", "paymentsAddress").forEach { System.setProperty("evrinor.$it", "http://127.0.0.1:$port") }
    StandInServer.initializeProcess()
    identitySerializationModuleCollection = evrinorCommonSerializersModule + IdentitySerializersModule.identitySerializersModule +
        identityUiNavigationTokenSerializersModule + mementoSerializersModule + paymentsSerializersModule
    StandInServer(port, File(TestHome.folder, "stand-in")).start()
}

/**
 * One installation of the app: its state machine behind a Portal, built as createStateMachine builds
 * it (with lemonSqueezyPaymentClientDI as the desktop's platform dependency) and with the sub-machines
 * that registerMementoSubmachines registers.
 */
class PaymentsTestClient private constructor(val portal: Portal<Action, SuperState>, val di: DI) {
    suspend fun send(action: Action) = portal.send(action)

    suspend fun await(condition: (PaymentState) -> Boolean): PaymentState = withTimeout(30_000) {
        portal.stateFlow().map { PaymentsSubMachine.getPaymentState(it) }.first(condition)
    }

    /**
     * Registers by e-mail with the code the stand-in mailed, so the app's requests are signed.
     */
    suspend fun register(email: String): EvriNorUserId {
        send(RequestConnectorCode(email))
        awaitIdentity { it.potentialUserId != null }
        send(ClaimConnectorCode(standInServer.mailbox.lastMessageTo(email)!!.substringAfterLast(' '), "Laptop"))
        return awaitIdentity { it.deviceRegistered }.currentDevice!!.userId
    }

    private suspend fun awaitIdentity(condition: (com.evrinor.identity.client.common.statemachine.IdentityState) -> Boolean) =
        withTimeout(30_000) { portal.stateFlow().map { IdentitySubMachine.getIdentityState(it) }.first(condition) }

    companion object {
        suspend fun start(storageName: String): PaymentsTestClient {
            standInServer
            lateinit var environment: StateMachineEnviroment
            val portal = Portal.create<Action, SuperState>("payments-$storageName", Dispatchers.Default) { dispatcher ->
                StateMachineEnviroment(dispatcher, {
                    evrinorClientCommonDI(
                        Json {
                            allowStructuredMapKeys = true
                            serializersModule = identitySerializationModuleCollection
                            ignoreUnknownKeys = true
                        },
                        customStorageName = storageName,
                        clientConfiguration = { directDI -> installAuth(directDI) },
                    )
                    identityClientDI()
                    paymentsClientDI()
                    bind<SignaturePublicKey>("RootSignaturePublicKey") with singleton { getRootSignaturePublicKey() }
                    bind<StateMachine> { singleton { TestStateMachine(instance(STATE_MACHINE_SCOPE)) } }
                    lemonSqueezyPaymentClientDI()
                }, {
                    CryptoInitializer.updateJson(direct.instance<Json>())
                    direct.instance<StateMachine>().apply {
                        registerSubMachine(direct.instance<IdentitySubMachine>())
                        registerSubMachine(direct.instance<PaymentsSubMachine>())
                    }
                }).also { environment = it }
            }
            return PaymentsTestClient(portal, environment.di)
        }
    }
}
