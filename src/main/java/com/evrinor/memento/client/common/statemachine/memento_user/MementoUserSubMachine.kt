/*
 * Keeps the memento user's state for this client. At startup it loads the stored user, starts a
 * one-minute refresh loop and checks the stored remote storages against the subscription limit.
 * Once the device is registered it asks for a user for the current device and tracks the sync
 * steps that mark onboarding as done. handleAction sends MementoUserAction values to
 * handleMementoUserAction and handles identity, sync, reset and navigation actions itself. Each
 * branch returns a new MementoUserState copy, and any follow-up work is sent back through
 * superMachine.process from a launched coroutine. The overlayMap entries keyed "STORAGES" and
 * "DEVICES" show limit dialogs, and they are built from storage credentials and device names
 * decrypted with the sync symmetric key.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.ClearCompletedOperations
import com.evrinor.common.statemachine.Excuse
import com.evrinor.common.statemachine.FlowExtractorDelegateProvider
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.StateExtractorDelegateProvider
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.StateMachineFlowExtractorDelegateProvider
import com.evrinor.common.statemachine.SubMachine
import com.evrinor.common.statemachine.SuperState
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson
import com.evrinor.identity.client.common.statemachine.GetUsersDevicesLimitSuccess
import com.evrinor.identity.client.common.statemachine.GetUsersDevicesSuccess
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine.Companion.identityState
import com.evrinor.identity.client.common.statemachine.InitialDeviceSuccessfullyRegistered
import com.evrinor.identity.client.common.statemachine.NewDeviceOnboardingDone
import com.evrinor.identity.client.common.statemachine.NewDeviceReadyToSync
import com.evrinor.identity.client.common.ui.createDeviceSubscriptionLimitDialog
import com.evrinor.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.evrinor.kotlin.crypto.util.decodeFromUByteArray
import com.evrinor.memento.client.common.component.memento_user.MementoUserManager
import com.evrinor.memento.client.common.component.sync.StoredSyncManager
import com.evrinor.memento.client.common.statemachine.navigation.NavigateToAccountManagement
import com.evrinor.memento.client.common.statemachine.navigation.NavigationSubMachine.Companion.navigationState
import com.evrinor.memento.client.common.ui.createStorageSubscriptionLimitDialog
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.memento.common.usecase.user.MementoUserCreationRecord
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequest
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequestWithPublicKey
import com.evrinor.memento.common.usecase.user.MementoUserCrudUseCase
import com.evrinor.memento.common.usecase.user.MementoUserSyncUseCase
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Sub-machine for the MementoUserState slice of the super state. clientKeyManagement supplies the
 * sync symmetric key, the user key pair and the current device. mementoUserManager holds the
 * persisted user, and mementoSyncManager is reset together with it on ResetDevice.
 */
class MementoUserSubMachine(
    superMachine: StateMachine,
    private val clientKeyManagement: ClientKeyManagement,
    val mementoUserCrudUseCase: MementoUserCrudUseCase.MementoUserCrudUseCaseClient,
    val mementoUserSyncUseCase: MementoUserSyncUseCase.MementoUserSyncUseCaseClient,
    val mementoSyncManager: StoredSyncManager,
    val mementoUserManager: MementoUserManager,
) :
    SubMachine<MementoUserState>(MementoUserState(), superMachine) {

    /**
     * handleAction throws for any action it has no branch for, so each type listed here needs one.
     * Listed types that are also MementoUserAction go to handleMementoUserAction, because that
     * branch is checked first.
     */
    override val listeningForActionTypes: List<KClass<*>> =
        listOf(MementoUserAction::class,
            InitialDeviceSuccessfullyRegistered::class,
            NewDeviceReadyToSync::class,
            SyncComplete::class,
            SyncFailed::class,
            ClearCompletedOperations::class,
            ResetDevice::class,
            NavigateToAccountManagement::class,
            GetUsersDevicesSuccess::class,
            GetUsersDevicesLimitSuccess::class
        )

    /**
     * Registers MementoUserState as a polymorphic subclass of State, so this slice can be
     * serialized and restored as part of the super state.
     */
    override fun provideStateSerializersModule(): SerializersModule {
        return SerializersModule {
            polymorphic(State::class) {
                subclass(MementoUserState::class, MementoUserState.serializer())
            }
        }
    }

    /**
     * Runs once while the initial state is built. The stored user replaces whatever user the
     * supplied state held, and overlayMap is rebuilt from that user's storage count alone.
     */
    override fun prepareInitialState(suppliedInitialState: MementoUserState): MementoUserState {
        super.prepareInitialState(suppliedInitialState)

        // Refresh the memento user every minute while one is registered
        launchInSubMachineScope {
            // Registration is checked before each wait. If no user is stored when this starts, the
            // loop ends at once and is not restarted here. Otherwise the first RetrieveMementoUser
            // is sent 60 seconds after startup, not immediately.
            while (true) {
                if (mementoUserManager.isMementoUserRegistered()) {
                    delay(60.seconds)
                    superMachine.process(RetrieveMementoUser)
                } else {
                    break
                }
            }
        }
        // retrieveMementoUser can return null, which leaves mementoUser null and every storage
        // value below at its default.
        val stateWithMementoUser = suppliedInitialState.copy(mementoUser = mementoUserManager.retrieveMementoUser())
        // Counts as 0 when there is no user, no records container or no records map.
        val numberOfRemoteStorages =
            stateWithMementoUser.mementoUser?.encryptedRemoteStorageProvidersRecords?.records?.size ?: 0

        // Decrypts the credentials of each storage record and keeps the record's key. A sync
        // symmetric key must be available whenever any record exists, or the !! below throws while
        // the initial state is built.
        val storageMap = stateWithMementoUser.mementoUser?.encryptedRemoteStorageProvidersRecords?.records?.map { entry ->
            val decryptedStorageData: RemoteStorageProviderRecord
            val decryptedAssociatedData: NoAssociatedData
            // Inside with(credentials), this.associatedData and credentials.associatedData are the
            // same value.
            entry.value.credentials.let {
                val credentials = it
                with(credentials) {
                    // XChaCha20-Poly1305 is an AEAD cipher, so the same associated data bytes must
                    // be passed here as were used when the record was encrypted.
                    val decrypted =
                        clientKeyManagement.provideSyncSymmetricKey()!!.let { syncSecretKey ->
                            AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                                credentials.encryptedData.data,
                                credentials.associatedData.data,
                                credentials.nonce.read(),
                                syncSecretKey.data
                            )
                        }
                    // The plaintext bytes are turned into a string and then parsed as JSON into a
                    // RemoteStorageProviderRecord.
                    val preparedData =
                        cryptoJson.decodeFromString(
                            RemoteStorageProviderRecord.serializer(),
                            decrypted.decodeFromUByteArray()
                        )
                    // The associated data must parse as NoAssociatedData. Otherwise
                    // decodeFromString throws.
                    val preparedAssociatedData = cryptoJson.decodeFromString(
                        NoAssociatedData.serializer(),
                        this.associatedData.data.decodeFromUByteArray()
                    )
                    decryptedStorageData = preparedData
                    decryptedAssociatedData = preparedAssociatedData
                }
            }
            // The map produced here goes from the record key to its decrypted record.
            entry.key to decryptedStorageData
        }?.toMap()
        // A missing maximum defaults to 1u. For example, 2 records with maximum 1 gives 2u > 1u,
        // which adds the dialog, while 1 record with no maximum gives 1u > 1u, which is false.
        val maximum =
            stateWithMementoUser.mementoUser?.encryptedRemoteStorageProvidersRecords?.maximum ?: 1u

        // Read with !! only in the over-limit branch, so a user with too many storages must also
        // have a subscription.
        val currentSubscription = stateWithMementoUser.mementoUser?.subscription

        // Unlike MementoUserRetrieved, this ignores the navigation lock and leaves
        // storagesOverLimit as supplied. The result holds either only the STORAGES dialog or no
        // overlays at all.
        return stateWithMementoUser.copy(
            overlayMap = if (numberOfRemoteStorages.toUInt() > maximum) {
                // storageMap is null only when records are null, and then the count is 0, which
                // never exceeds the maximum. So this null branch is a guard that the over-limit
                // path does not reach.
                if (storageMap != null) {
                    mapOf(
                        "STORAGES" to createStorageSubscriptionLimitDialog(
                            maximum,
                            storageMap,
                            currentSubscription!!

                        )
                    )
                } else {
                    emptyMap()
                }

            } else {
                emptyMap()
            }

        )
    }

    /**
     * Makes the stored user agree with the identity state once the whole machine is ready. The two
     * checks need mementoUser to be non-null and null in turn, so at most one of them runs.
     */
    override fun stateMachineReady(initialState: SuperState) {
        val superState = superState()
        // Only the persisted copy is reset. The mementoUser held in this substate is not changed
        // here.
        if (!superState.identityState.deviceRegistered && superState.mementoUserState.mementoUser != null) {
            // No registered device but a stored user, clear the stored user
            launchInSubMachineScope {
                mementoUserManager.reset()
            }
        }

        if (superState.mementoUserState.mementoUser == null && superState().identityState.deviceRegistered) {
            // Device is registered but there is no user yet, request registration with the current device
            launchInSubMachineScope {
                // The guard above matters: RequestRegistrationWithCurrentDevice throws when a user
                // already exists.
                superMachine.process(RequestRegistrationWithCurrentDevice)
            }
        }

    }

    /**
     * Returns the new substate for an action of one of the listened types. Side effects are
     * launched, not awaited, so the returned state never waits on network work.
     */
    override suspend fun handleAction(
        superstate: SuperState,
        substate: MementoUserState,
        action: Action
    ): MementoUserState =
        when (action) {
            is MementoUserAction -> handleMementoUserAction(substate, superstate, action)
            is InitialDeviceSuccessfullyRegistered -> {
                // The request is sent as its own action from the sub-machine scope, and this
                // branch returns the substate unchanged.
                launchInSubMachineScope {
                    superMachine.process(RequestRegistrationWithCurrentDevice)
                }
                substate
            }

            is ResetDevice -> {
                logger.debug("Reset device requested, clearing memento state!")
                // Clears persisted user data and sync data before returning a default state. That
                // default drops the operations, overlays, sync timestamps and onboardingDone.
                mementoUserManager.reset()
                mementoSyncManager.reset()
                MementoUserState()
            }

            is NewDeviceReadyToSync -> {
                // addOperation returns the updated operations together with the new id. That id
                // ties the launched sync to the later SyncComplete or SyncFailed.
                val (newOperations, operationId) =
                    substate.operations.addOperation(MementoUserOperationType.REQUESTING_USER_SYNC)

                logger.debug("Starting global sync")
                // On failure this sends SyncFailed for the same id. The SyncFailed branch marks
                // the operation FAILURE only when its generalSyncFailed flag is set and the id is
                // still running.
                val failureHandler: suspend (UseCaseUnionException) -> Unit = { useCaseFailure ->
                    superMachine.process(
                        SyncFailed(
                            operationId,
                            false,
                            true,
                            useCaseFailure.exception
                        )
                    )
                }
                // The operation is completed later, when the SyncComplete action with generalSync
                // arrives, not by this launch.
                launchUseCaseAndHandleExceptions(failureHandlerBlock = failureHandler) {
                    handleActionProcessedSubState(action, operationId)
                }

                substate.copy(operations = newOperations)
            }


            is ClearCompletedOperations -> {
                // Completed operations are all dropped. Running ones are only pruned by age, so a
                // sync that never reports back is removed after a day.
                val newOperations =
                    substate.operations.copy(completedOperationsMap = emptyMap())
                substate.copy(operations = newOperations.run {
                    // Example: an operation started at 10:00 is kept at 09:59 the next day. At
                    // exactly 10:00 the next day it is dropped, because start plus one day is no
                    // longer strictly after now.
                    val now = Clock.System.now()
                    // Drop running operations that were started more than a day ago
                    val runningCleanedFromStuck = this.runningOperationsMap.filter { operation ->
                        operation.value.timeStarted.plus(1.days) > now
                    }
                    this.copy(runningOperationsMap = runningCleanedFromStuck)
                })
            }

            is GetUsersDevicesSuccess -> {
                // Null devices count as 0, so they never exceed the limit. For example, 3 devices
                // with a limit of 2 goes over. The dialog is added only when navigation is not
                // locked and no overlay of any key is showing, so a showing STORAGES dialog holds
                // it back.
                val overlayMap = if ((action.devices?.size?.toUInt() ?: 0u) > action.deviceLimit) {
                    if (!superState().navigationState.lockToCurrentScreen) {
                        if (substate.overlayMap.isEmpty()) {
                            substate.overlayMap.plus(
                                "DEVICES" to createDeviceSubscriptionLimitDialog(
                                    action.deviceLimit,
                                    action.devices!!.map { device ->
                                        // Device names are stored encrypted, keep the stored name if decryption fails
                                        val namedDevice = try {
                                            // Names that are not a JSON encryption envelope fail
                                            // to parse here and fall to the catch block, which
                                            // keeps the device unchanged.
                                            val encryptedName = cryptoJson.decodeFromString(
                                                SymmetricAuthenticatedEncryptionData.serializer(
                                                    String.serializer(),
                                                    NoAssociatedData.serializer()
                                                ),
                                                device.name
                                            )
                                            // This !! sits inside the try, so a missing sync key
                                            // is also caught and the stored name is kept.
                                            val decrypted =
                                                clientKeyManagement.provideSyncSymmetricKey()!!.let { syncSecretKey ->
                                                    AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                                                        encryptedName.encryptedData.data,
                                                        encryptedName.associatedData.data,
                                                        encryptedName.nonce.read(),
                                                        syncSecretKey.data
                                                    )
                                                }
                                            // The decrypted plaintext is itself a JSON string, so
                                            // it is decoded once more to get the bare name.
                                            val decryptedDeviceName = cryptoJson.decodeFromString(
                                                String.serializer(),
                                                decrypted.decodeFromUByteArray()
                                            )
                                            // The result is discarded. If the associated data does
                                            // not parse as NoAssociatedData, the exception goes to
                                            // the catch block and the stored name is kept.
                                            cryptoJson.decodeFromString(
                                                NoAssociatedData.serializer(),
                                                encryptedName.associatedData.data.decodeFromUByteArray()
                                            )
                                            device.copy(name = decryptedDeviceName)
                                        } catch (e: Exception) {
                                            device
                                        }
                                        // The map is keyed by deviceId.id. If two devices share an
                                        // id, toMap keeps the last one.
                                        device.deviceId.id to namedDevice
                                    }.toMap(),
                                    clientKeyManagement.provideCurrentDevice()!!,
                                    substate.mementoUser?.subscription!!

                                )
                            )
                        } else {
                            // An overlay that is already showing is left as it is, so an open
                            // DEVICES dialog is not rebuilt with the new device list.
                            substate.overlayMap
                        }

                    } else {
                        // While the screen is locked the DEVICES dialog is removed, but
                        // devicesOverLimit below is still set from the counts.
                        substate.overlayMap.minus("DEVICES")
                    }
                } else {
                    substate.overlayMap.minus("DEVICES")
                }

                // devicesOverLimit is computed from the counts alone. It is set even when the
                // navigation lock or an existing overlay keeps the dialog hidden.
                substate.copy(
                    devicesOverLimit = (action.devices?.size?.toUInt()
                        ?: 0u) > action.deviceLimit,
                    overlayMap = overlayMap
                )
            }

            is GetUsersDevicesLimitSuccess -> {
                // Same device-limit handling as the GetUsersDevicesSuccess branch, line for line.
                // A change to either branch has to be made in both.
                val overlayMap = if ((action.devices?.size?.toUInt() ?: 0u) > action.deviceLimit) {
                    if (!superState().navigationState.lockToCurrentScreen) {
                        if (substate.overlayMap.isEmpty()) {
                            substate.overlayMap.plus(
                                "DEVICES" to createDeviceSubscriptionLimitDialog(
                                    action.deviceLimit,
                                    action.devices!!.map { device ->
                                        // Device names are stored encrypted, keep the stored name if decryption fails
                                        val namedDevice = try {
                                            val encryptedName = cryptoJson.decodeFromString(
                                                SymmetricAuthenticatedEncryptionData.serializer(
                                                    String.serializer(),
                                                    NoAssociatedData.serializer()
                                                ),
                                                device.name
                                            )
                                            val decrypted =
                                                clientKeyManagement.provideSyncSymmetricKey()!!.let { syncSecretKey ->
                                                    AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                                                        encryptedName.encryptedData.data,
                                                        encryptedName.associatedData.data,
                                                        encryptedName.nonce.read(),
                                                        syncSecretKey.data
                                                    )
                                                }
                                            val decryptedDeviceName = cryptoJson.decodeFromString(
                                                String.serializer(),
                                                decrypted.decodeFromUByteArray()
                                            )
                                            cryptoJson.decodeFromString(
                                                NoAssociatedData.serializer(),
                                                encryptedName.associatedData.data.decodeFromUByteArray()
                                            )
                                            device.copy(name = decryptedDeviceName)
                                        } catch (e: Exception) {
                                            device
                                        }
                                        device.deviceId.id to namedDevice
                                    }.toMap(),
                                    clientKeyManagement.provideCurrentDevice()!!,
                                    substate.mementoUser?.subscription!!

                                )
                            )
                        } else {
                            substate.overlayMap
                        }

                    } else {
                        substate.overlayMap.minus("DEVICES")
                    }
                } else {
                    substate.overlayMap.minus("DEVICES")
                }
                // devicesOverLimit is again set from the counts alone, whatever happened to the
                // dialog.
                substate.copy(
                    devicesOverLimit = (action.devices?.size?.toUInt()
                        ?: 0u) > action.deviceLimit,
                    overlayMap = overlayMap
                )
            }

            is NavigateToAccountManagement -> {
                // Drops both limit dialogs and any other overlay. storagesOverLimit and
                // devicesOverLimit keep their values.
                substate.copy(overlayMap = emptyMap())
            }

            else -> throw RuntimeException("Unexpected action $action")
        }


    /**
     * Handles the sub-machine's own actions. It shares the state rules of handleAction: return a
     * copy and send any follow-up through superMachine.process.
     */
    private suspend fun handleMementoUserAction(
        substate: MementoUserState,
        superstate: SuperState,
        action: MementoUserAction
    ): MementoUserState =
        when (action) {
            // Adds the DEVICES dialog on request, whatever the limit, lock or other overlays. It
            // replaces an existing DEVICES entry. Device names are passed as stored, with no
            // decryption. userDevices, the current device and the subscription must all be
            // non-null.
            ShowDeviceRemover -> {
                val currentDeviceLimit = superstate.identityState.userDeviceLimit
                val newOverlayMap = substate.overlayMap.plus(
                    "DEVICES" to createDeviceSubscriptionLimitDialog(
                        currentDeviceLimit,
                        superstate.identityState.userDevices!!.map { it.deviceId.id to it }.toMap(),
                        clientKeyManagement.provideCurrentDevice()!!,
                        substate.mementoUser?.subscription!!
                    )
                )

                substate.copy(overlayMap = newOverlayMap)
            }

            ShowStorageRemover -> {
                // Here a missing maximum becomes 0u, not the 1u used by prepareInitialState and
                // MementoUserRetrieved.
                val currentStorageLimit = substate.mementoUser?.encryptedRemoteStorageProvidersRecords?.maximum ?: 0u
                // Replaces any existing STORAGES entry. The !! after let throws when there is no
                // user, no records container or no records map.
                val newOverlayMap = substate.overlayMap.plus(
                    "STORAGES" to createStorageSubscriptionLimitDialog(
                        currentStorageLimit,
                        substate.mementoUser?.encryptedRemoteStorageProvidersRecords?.let {
                            // Decrypts each record the same way as prepareInitialState, keyed by
                            // the record key.
                            it.records?.map { entry ->
                                val decryptedStorageData: RemoteStorageProviderRecord
                                val decryptedAssociatedData: NoAssociatedData
                                entry.value.credentials.let {
                                    val credentials = it
                                    with(credentials) {
                                        val decrypted =
                                            clientKeyManagement.provideSyncSymmetricKey()!!.let { syncSecretKey ->
                                                AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                                                    credentials.encryptedData.data,
                                                    credentials.associatedData.data,
                                                    credentials.nonce.read(),
                                                    syncSecretKey.data
                                                )
                                            }
                                        val preparedData =
                                            cryptoJson.decodeFromString(
                                                RemoteStorageProviderRecord.serializer(),
                                                decrypted.decodeFromUByteArray()
                                            )
                                        val preparedAssociatedData = cryptoJson.decodeFromString(
                                            NoAssociatedData.serializer(),
                                            this.associatedData.data.decodeFromUByteArray()
                                        )
                                        decryptedStorageData = preparedData
                                        decryptedAssociatedData = preparedAssociatedData
                                    }
                                }
                                entry.key to decryptedStorageData
                            }?.toMap()
                        }!!,
                        substate.mementoUser?.subscription!!

                    )
                )

                substate.copy(overlayMap = newOverlayMap)
            }

            is RequestRegistrationWithCurrentDevice -> {
                // Registration is refused when a user already exists or the device is not yet
                // registered. Callers such as stateMachineReady check both conditions before
                // sending this action.
                if (substate.mementoUser != null) {
                    throw RuntimeException("User already exists")
                } else {
                    if (!superstate.identityState.deviceRegistered) {
                        throw RuntimeException("No registered device")
                    }

                    // This operation id is completed by MementoUserCreated as SUCCESS or by
                    // MementoUserCreationFailed as FAILURE.
                    val (newOperations, operationId) =
                        substate.operations.addOperation(MementoUserOperationType.REQUESTING_USER_CREATION)

                    val registeringDevice: Device = superstate.identityState.currentDevice!!
                    // The request carries the registering device and the current time.
                    val mementoUserCreationRequest = MementoUserCreationRequest(
                        registeringDevice,
                        Clock.System.now()
                    )

                    // provideUserKeyPair must return a key pair, or !! throws before any operation
                    // is launched.
                    val signingKey =
                        clientKeyManagement.provideUserKeyPair()!!.let { userSignatureKeyPair ->
                            userSignatureKeyPair.secretKey
                        }
                    // The signature covers exactly this cryptoJson string, so the same serializer
                    // must be used wherever the request is checked.
                    val mementoUserCreationRequestAsString =
                        cryptoJson.encodeToString(MementoUserCreationRequest.serializer(), mementoUserCreationRequest)
                    // Generic type arguments are erased at runtime, so the cast checks only that
                    // the result is a SignedData.
                    val signedRequest = CryptoSignature.signString(
                        mementoUserCreationRequestAsString,
                        signingKey
                    ) as SignedData<MementoUserCreationRequest>
                    // Sends the registering device's userSignaturePublicKey along with the signed
                    // request.
                    val mementoUserCreationRequestWithPublicKey = MementoUserCreationRequestWithPublicKey(
                        registeringDevice.userSignaturePublicKey,
                        signedRequest
                    )


                    // On failure this sends MementoUserCreationFailed, which triggers a retry. The
                    // exception message is read with !!.
                    val failureHandler: suspend (UseCaseUnionException) -> Unit = { useCaseFailure ->
                        superMachine.process(
                            MementoUserCreationFailed(
                                operationId,
                                useCaseFailure.exception.message!!,
                            )
                        )
                    }
                    launchUseCaseAndHandleExceptions(failureHandlerBlock = failureHandler) {
                        handleMementoUserActionCreation(mementoUserCreationRequestWithPublicKey, operationId)
                    }

                    substate.copy(operations = newOperations)
                }
            }
            is MementoUserCreated -> {
                // Verifies the record against the signing server's public key and returns the
                // signed JSON string, which is then parsed.
                val mementoUserCreationRecordAsString =
                    CryptoSignature.verifyAndReturnDataAsString(
                        action.mementoUserCreationRecord,
                        action.signingServerPublicKey
                    )
                val mementoUserCreationRecord = cryptoJson.decodeFromString(
                    MementoUserCreationRecord.serializer(),
                    mementoUserCreationRecordAsString
                )
                // The user is persisted before the new state is returned. From here on,
                // isMementoUserRegistered and the refresh in RetrieveMementoUser can see it.
                mementoUserManager.storeMementoUser(mementoUserCreationRecord.mementoUser)
                substate.copy(
                    mementoUser = mementoUserCreationRecord.mementoUser,
                    operations = substate.operations.completeOperation(
                        action.operationId,
                        OperationStatus.SUCCESS,
                        ""
                    )

                )
            }

            is MementoUserCreationFailed -> {
                // Retries registration after 2000 ms, once for each failure, for as long as
                // failures keep coming. The retry throws if a user has been set in the meantime.
                launchInSubMachineScope {
                    delay(2000)
                    superMachine.process(RequestRegistrationWithCurrentDevice)
                }
                substate.copy(
                    operations =
                    substate.operations.completeOperation(
                        action.operationId,
                        OperationStatus.FAILURE,
                        ""
                    )
                )
            }

            // Refreshes the stored user from the remote side. The substate is returned unchanged
            // either way, and a failure is only logged.
            RetrieveMementoUser -> {
                logger.debug("Requesting memento user")
                val storedMementoUser = mementoUserManager.retrieveMementoUser()
                if (storedMementoUser != null) {
                    val failureHandler: suspend (UseCaseUnionException) -> Unit = { useCaseFailure ->
                        logger.debug("Retrieving memento user failed!")
                        useCaseFailure.exception.printStackTrace()
                    }
                    launchUseCaseAndHandleExceptions(failureHandlerBlock = failureHandler) {
                        FetchMementoUser(storedMementoUser)(this@MementoUserSubMachine)
                    }
                    substate
                } else {
                    substate
                }
            }
            is MementoUserRetrieved -> {
                // Storage limit check after a refresh. It uses the same strict comparison and
                // default maximum of 1 as prepareInitialState, and also records
                // storagesOverLimit.
                val numberOfRemoteStorages =
                    action.mementoUser?.encryptedRemoteStorageProvidersRecords?.records?.size ?: 0

                // Decrypts the storage records of the refreshed user, the same way as
                // prepareInitialState.
                val storageMap = action.mementoUser?.encryptedRemoteStorageProvidersRecords?.records?.map { entry ->
                    val decryptedStorageData: RemoteStorageProviderRecord
                    val decryptedAssociatedData: NoAssociatedData
                    entry.value.credentials.let {
                        val credentials = it
                        with(credentials) {
                            val decrypted =
                                clientKeyManagement.provideSyncSymmetricKey()!!.let { syncSecretKey ->
                                    AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                                        credentials.encryptedData.data,
                                        credentials.associatedData.data,
                                        credentials.nonce.read(),
                                        syncSecretKey.data
                                    )
                                }
                            val preparedData =
                                cryptoJson.decodeFromString(
                                    RemoteStorageProviderRecord.serializer(),
                                    decrypted.decodeFromUByteArray()
                                )
                            val preparedAssociatedData = cryptoJson.decodeFromString(
                                NoAssociatedData.serializer(),
                                this.associatedData.data.decodeFromUByteArray()
                            )
                            decryptedStorageData = preparedData
                            decryptedAssociatedData = preparedAssociatedData
                        }
                    }
                    entry.key to decryptedStorageData
                }?.toMap()

                val maximum = action.mementoUser?.encryptedRemoteStorageProvidersRecords?.maximum ?: 1u

                val currentSubscription = action.mementoUser?.subscription


                // The refreshed user replaces the held one, even when action.mementoUser is null.
                substate.copy(
                    mementoUser = action.mementoUser,
                    storagesOverLimit = numberOfRemoteStorages.toUInt() > maximum,
                    overlayMap =
                    if (numberOfRemoteStorages.toUInt() > maximum) {
                        if (!superState().navigationState.lockToCurrentScreen) {
                            // A showing overlay of any key stops the dialog, and an open STORAGES
                            // dialog is not rebuilt.
                            if (substate.overlayMap.isEmpty()) {
                                substate.overlayMap.plus(
                                    "STORAGES" to createStorageSubscriptionLimitDialog(
                                        maximum,
                                        storageMap!!,
                                        currentSubscription!!

                                    )
                                )
                            } else {
                                substate.overlayMap
                            }

                        } else {

                            // While locked, the dialog is removed but storagesOverLimit stays
                            // true.
                            substate.overlayMap.minus("STORAGES")
                        }
                    } else {
                        // Under the limit, ShowUpdatedOverlayMap is also sent so the navigation
                        // lock can be released. Its map is taken from this substate now, so when
                        // processed it overwrites overlayMap, including overlays added in between.
                        launchInSubMachineScope {
                            superMachine.process(
                                ShowUpdatedOverlayMap(
                                    overlayMap = substate.overlayMap.minus("STORAGES"),
                                    overlayName = "STORAGES"
                                )
                            )
                        }
                        substate.overlayMap.minus("STORAGES")
                    }
                )
            }
            is SyncComplete -> {
                // generalSync wins when both flags are set, and an action with neither flag
                // throws.
                var updatedSubstate = if (action.generalSync) {
                    substate.copy(lastGeneralSyncAt = Clock.System.now())
                } else if (action.remoteStorageCredentials) {
                    substate.copy(lastRemoteStorageCredentialsSync = Clock.System.now())
                } else {
                    throw RuntimeException("Unreachable")
                }
                // Onboarding finishes once both timestamps have moved off Instant.DISTANT_PAST.
                // For example, a credentials sync followed by a general sync sets both.
                // onboardingDone then stops NewDeviceOnboardingDone from being sent again.
                if (updatedSubstate.lastGeneralSyncAt != Instant.DISTANT_PAST && updatedSubstate.lastRemoteStorageCredentialsSync != Instant.DISTANT_PAST && !updatedSubstate.onboardingDone) {
                    logger.debug("Onboarding done")
                    updatedSubstate = updatedSubstate.copy(
                        onboardingDone = true,
                        lastGeneralSyncAt = Clock.System.now()
                    )
                    launchInSubMachineScope {
                        superMachine.process(NewDeviceOnboardingDone)
                    }
                } else {
                    logger.debug("Onboarding not done yet ${updatedSubstate.lastGeneralSyncAt} ${updatedSubstate.lastRemoteStorageCredentialsSync}")
                }
                // Only the general sync completes an operation. A credentials sync only updates
                // its timestamp.
                if (action.generalSync) {
                    updatedSubstate.copy(
                        operations = updatedSubstate.operations.completeOperation(
                            action.operationId,
                            OperationStatus.SUCCESS,
                            ""
                        )
                    )
                } else {
                    updatedSubstate
                }
            }
            is ShowUpdatedOverlayMap -> {
                // Once no limit is exceeded any more, the navigation lock the limit dialogs set
                // is released.
                val updatedSubstate = substate.copy(overlayMap = action.overlayMap)
                // ReleaseLockIfUnderLimit gets the updated substate as a snapshot and runs after
                // this branch returns.
                launchInSubMachineScope {
                    ReleaseLockIfUnderLimit(updatedSubstate, this@MementoUserSubMachine)(this)
                }
                updatedSubstate
            }
            is SyncFailed -> {
                // The operation is completed only if it is still running. An id that has already
                // completed, or was pruned by ClearCompletedOperations, leaves the operations as
                // they are.
                if (action.generalSyncFailed) {
                    substate.copy(
                        operations = if (substate.operations.runningOperationsMap.containsKey(action.operationId)) {
                            substate.operations.completeOperation(
                                action.operationId,
                                OperationStatus.FAILURE,
                                ""
                            )
                        } else {
                            substate.operations
                        }
                    )
                } else {
                    substate
                }
            }
        }

    /**
     * Extension properties read this slice by the key "MementoUserState". simpleName is null only
     * for anonymous or local classes, so the throw guards that case.
     */
    companion object {
        /**
         * Gives the state flow of this slice from the machine.
         */
        val StateMachine.mementoUserStateFlow by StateMachineFlowExtractorDelegateProvider(
            MementoUserState::class.simpleName ?: throw RuntimeException("Anonymous class"),
            MementoUserStateMachineExtractor
        )
        /**
         * Reads this slice from a super state value. The handlers use it through superState().
         */
        val SuperState.mementoUserState by StateExtractorDelegateProvider(
            MementoUserState::class.simpleName ?: throw RuntimeException("Anonymous class"),
            MementoUserStateExtractor
        )
        /**
         * Maps a flow of super states to this slice.
         */
        val Flow<SuperState>.mementoUserStateFlow by FlowExtractorDelegateProvider(
            MementoUserState::class.simpleName ?: throw RuntimeException("Anonymous class"),
            MementoUserStateFlowExtractor
        )

        // The JVM name differs from the getter of the mementoUserState extension above, which has the same signature.
        @JvmName("mementoUserStateOf")
        fun getMementoUserState(superState: SuperState): MementoUserState = MementoUserStateExtractor(superState)
    }

    /**
     * This sub-machine never gives excuses against being destroyed.
     */
    override fun askToDestroy(currentState: SuperState): List<Excuse> {
        return emptyList()
    }
}

/**
 * Binds the sub-machine as a singleton in the Kodein container, with each of the six dependencies
 * resolved from the container by type.
 */
fun DI.MainBuilder.mementoUserSubmachineDI() {
    bind<MementoUserSubMachine>() with singleton {
        MementoUserSubMachine(
            superMachine = instance(),
            clientKeyManagement = instance(),
            mementoUserCrudUseCase = instance(),
            mementoUserSyncUseCase = instance(),
            mementoSyncManager = instance(),
            mementoUserManager = instance()
        )
    }

}
