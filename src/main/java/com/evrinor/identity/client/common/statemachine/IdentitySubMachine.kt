/*
 * Identity sub-machine of the client state machine. It holds IdentityState and reacts to identity,
 * reset, cleanup, ad-hoc message and serialization-failure actions, passing identity actions on to
 * one handler per kind. At start, prepareInitialState asks ClientKeyManagement whether the device
 * is registered. If it is, it starts a periodic device-limit check and requests a new ticket when
 * the stored one is a placeholder, has expired or has an invalid signer chain. Companion
 * extensions read IdentityState out of a SuperState, a flow of them or a StateMachine, and an
 * encrypted persisted flag records whether the user saw the permission rationale.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.model.crypto.InvalidServerIdentityChain
import com.evrinor.common.model.crypto.EvriNorIdentityTicket
import com.evrinor.common.model.crypto.TicketValidityAndChain
import com.evrinor.common.model.crypto.validateAndGetLastPublicKey
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.ClearCompletedOperations
import com.evrinor.common.statemachine.Excuse
import com.evrinor.common.statemachine.FlowExtractorDelegateProvider
import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.StateExtractorDelegateProvider
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.StateMachineFlowExtractorDelegateProvider
import com.evrinor.common.statemachine.SubMachine
import com.evrinor.common.statemachine.SuperState
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.generated.serialization.versioned.identity_client.UserSawRationaleHolderDataFamilySerializer
import com.evrinor.identity.common.usecase.devices.AddDeviceUseCase
import com.evrinor.identity.common.usecase.devices.GetDevicesUseCase
import com.evrinor.identity.common.usecase.devices.ModifyDeviceUseCase
import com.evrinor.identity.common.usecase.devices.RefreshEvriNorTicketUseCase
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase
import com.evrinor.identity.common.usecase.users.deletion.AccountDeletionUseCase
import com.evrinor.identity.common.usecase.users.info.GetUserEmailUseCase
import com.evrinor.utils.versioning.DataModelMarker
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * The persistor parameter is used only to back userSawPermissionRationale.
 */
class IdentitySubMachine(
    superMachine: StateMachine,
    val clientKeyManagement: ClientKeyManagement,
    val registrationUseCase: PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseClient,
    val addDeviceUseCase: AddDeviceUseCase.AddDeviceUseCaseClient,
    val clientRefreshEvriNorTicketUseCase: RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseClient,
    val getDeviceUseCase: GetDevicesUseCase.GetDevicesUseCaseClient,
    val modifyDeviceUseCase: ModifyDeviceUseCase.ModifyDeviceUseCaseClient,
    val getUserEmailUseCaseUseCase: GetUserEmailUseCase.GetUserEmailUseCaseUseCaseClient,
    val accountDeletionUseCase: AccountDeletionUseCase.AccountDeletionUseCaseClient,
    persistor: EncryptionPersistor,
    initialState: IdentityState = IdentityState()
) : SubMachine<IdentityState>(initialState, superMachine) {

    /**
     * All three extensions and getIdentityState find the state under IdentityState's simple class
     * name, the same key the extractor objects compute; the ?: throw runs only for a class without
     * a name.
     */
    companion object {
        /**
         * Lets callers write machine.identityStateFlow; IdentityStateMachineExtractor throws at
         * once if the machine has no identity entry.
         */
        val StateMachine.identityStateFlow by StateMachineFlowExtractorDelegateProvider(
            IdentityState::class.simpleName ?: throw RuntimeException("Anonymous class"),
            IdentityStateMachineExtractor
        )
        /**
         * Reading superState.identityState throws a RuntimeException when the entry is missing.
         */
        val SuperState.identityState by StateExtractorDelegateProvider(
            IdentityState::class.simpleName ?: throw RuntimeException("Anonymous class"),
            IdentityStateExtractor
        )
        val Flow<SuperState>.identityStateFlow by FlowExtractorDelegateProvider(
            IdentityState::class.simpleName ?: throw RuntimeException("Anonymous class"),
            IdentityStateFlowExtractor
        )

        // The JVM name differs from the getter of the identityState extension above, which has the same signature.
        @JvmName("identityStateOf")
        fun getIdentityState(superState: SuperState): IdentityState = IdentityStateExtractor(superState)
    }

    /**
     * Reading or assigning this goes through the EncryptedWhenStored built by
     * EncryptedRationaleDelegateProvider. The delegate gets a lambda producing
     * UserSawRationaleHolder(false) as its initial value and the data-family serializer.
     */
    var userSawPermissionRationale by EncryptedRationaleDelegateProvider<UserSawRationaleHolder, UserSawRationaleHolder>(
        persistor,
        { UserSawRationaleHolder(false) },
        specificSerializer = UserSawRationaleHolderDataFamilySerializer
    )
    /**
     * handleAction branches on these classes; an action reaching it without a matching branch
     * throws.
     */
    override val listeningForActionTypes: List<KClass<*>> = listOf(
        IdentityAction::class,
        ClearCompletedOperations::class,
        ResetDevice::class,
        NetworkFailure::class,
        ShowAdHocMessage::class,
        SerializationFailure::class
    )

    /**
     * Registers IdentityState as a polymorphic subclass of State, so it can be encoded and decoded
     * where the declared type is State.
     */
    override fun provideStateSerializersModule(): SerializersModule {
        return SerializersModule {
            polymorphic(State::class) {
                subclass(IdentityState::class, IdentityState.serializer())
            }
        }
    }

    override fun prepareInitialState(suppliedInitialState: IdentityState): IdentityState {
        // Only a registered device starts the limit checker and the ticket check; an unregistered
        // one only picks up the persisted rationale flag.
        if (clientKeyManagement.isDeviceRegistered()) {
            launchInSubMachineScope {
                logger.info("Starting device limit checker")
                // The loop re-reads isDeviceRegistered on each round, so it stops once the device
                // is no longer registered. With these delays, GetUsersDevicesLimit is processed
                // about 10 s, 40 s, 70 s and so on after start.
                delay(10.seconds)
                while(clientKeyManagement.isDeviceRegistered()) {
                    superMachine.process(GetUsersDevicesLimit)
                    delay(30.seconds)
                }
            }
            // Throws if provideCurrentDevice returns null even though the device reports itself as
            // registered.
            val currentDevice = clientKeyManagement.provideCurrentDevice()!!
            val deviceIdentityChain = currentDevice.deviceIdentityChain
            val currentTicket = currentDevice.evriNorIdentityTicket
            // A placeholder ticket is never validated; a new one is requested straight away.
            if (currentTicket == EvriNorIdentityTicket.PLACEHOLDER_TICKER) {
                launchInSubMachineScope {
                    superMachine.process(RequestNewTicket)
                }
            } else {
                // Order matters: the signer chain is validated against the root public key to get
                // the last public key, that key verifies the signed ticket, and only the verified
                // string is decoded.
                try {
                    val signedData = currentTicket.signedTicket
                    val lastPublicKey = currentTicket.signerChain.validateAndGetLastPublicKey(
                        clientKeyManagement.provideRootPublicKey()
                    )
                    val data = CryptoSignature.verifyAndReturnDataAsString(signedData, lastPublicKey)
                    val ticket = cryptoJson_2.decodeFromString(TicketValidityAndChain.serializer(), data)
                    // An expired ticket, for example one with validUntil a second before now,
                    // triggers RequestNewTicket; a ticket that is still valid needs nothing.
                    if (ticket.validUntil < Clock.System.now()) {
                        launchInSubMachineScope {
                            superMachine.process(RequestNewTicket)
                        }
                    }
                } catch (e: InvalidServerIdentityChain) {
                    launchInSubMachineScope {
                        superMachine.process(RequestNewTicket)
                    }
                }


            }

            // Marks the device registered and stores the device, read a second time from
            // ClientKeyManagement.
            return suppliedInitialState.copy(
                deviceRegistered = true,
                currentDevice = clientKeyManagement.provideCurrentDevice()
            )
        } else {
            // For an unregistered device only userSawRationale changes, read through the encrypted
            // delegate.
            return suppliedInitialState.copy(
                userSawRationale = userSawPermissionRationale.sawRationale
            )
        }
    }

    override suspend fun handleAction(
        superstate: SuperState,
        substate: IdentityState,
        action: Action
    ): IdentityState {
        logger.debug("Handling: ${action::class.simpleName}")
        return when (action) {
            is IdentityAction -> {
                // This when has no else branch, so it covers every IdentityAction subtype; a new
                // subtype needs a branch here.
                val ret = when (action) {
                    is IdentityAddingNewDeviceAction -> handleAddingNewDevice(superstate, substate, action)
                    is IdentityRegistrationAction -> handleRegistrationAction(superstate, substate, action)
                    is IdentityDeviceOperationAction -> handleDeviceOperationAction(superstate, substate, action)
                    is IdentityUserOperationAction -> handleUserOperationAction(superstate, substate, action)
                }
                // The action is marked processed only after its handler returns; if the handler
                // throws, it stays unmarked.
                action.markAsProcessed()
                ret

            }
            is ResetDevice -> {
                logger.debug("Reseting device, clearing identity state!")
                // Client keys are cleared first, then the whole sub-state is replaced by a default
                // IdentityState, which drops operations and flags.
                clientKeyManagement.reset()
                IdentityState()
            }
            is SerializationFailure -> {
                // Sets appTooOld and keeps the rest of the state.
                substate.copy(appTooOld = true)
            }
            is ClearCompletedOperations -> {
                // Completed operations and ad-hoc notifications are cleared, while running
                // operations stay.
                val operationsWithoutCompleted = substate.operations.copy(
                    completedOperationsMap = emptyMap(),
                    adHocNotifications = emptyMap()
                )
                substate.copy(operations = operationsWithoutCompleted)
            }
            is ShowAdHocMessage -> {
                val operationsWithAdHocNotification = substate.operations.addAdHocNotification(action.message)
                substate.copy(operations = operationsWithAdHocNotification)
            }
            else -> {
                // Any action that reaches this sub-machine without a branch above fails here.
                throw RuntimeException("Not handling action $action")
            }
        }
    }

    /**
     * Returns one Excuse per running operation, named after that operation, and all of them share
     * one CompletableDeferred; with no running operations the list is empty.
     */
    override fun askToDestroy(currentState: SuperState): List<Excuse> {
        val excuses = mutableListOf<Excuse>()
        val excuseCompletable = CompletableDeferred<Unit>()
        // Throws if no entry exists under this sub-machine's state identifier or if the entry is not an
        // IdentityState.
        val submachineFooCurrentState = currentState.submachineStates[submachineStateIdentifier]!! as IdentityState
        submachineFooCurrentState.operations.runningOperationsMap.forEach {
            excuses.add(Excuse(it.value.name, excuseCompletable))
        }
        return excuses
    }


    /**
     * Value stored behind userSawPermissionRationale; its serializer is the data-family one, the
     * same object the delegate receives.
     */
    @Serializable(with = UserSawRationaleHolderDataFamilySerializer::class)
    data class UserSawRationaleHolder(val sawRationale: Boolean) : UserSawRationaleHolderDataFamily

    /**
     * Maps any member of the sealed data family to the current holder. The when has one branch and
     * no else, so UserSawRationaleHolder is the only member, and the input is returned unchanged.
     */
    object UserSawRationaleHolderUpgrader {
        fun upgrade(data: UserSawRationaleHolderDataFamily): UserSawRationaleHolder {
            return when(data) {
                is UserSawRationaleHolder -> {
                    data
                }
            }

        }
    }

    /**
     * Because the interface is sealed, a when over it, as in the upgrader, must list every member;
     * a new stored version needs a branch there.
     */
    sealed interface UserSawRationaleHolderDataFamily : DataModelMarker
}
