package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.client.util.NetworkConnectivityUtil
import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.common.oauth.OAuth2Client
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.ClearCompletedOperations
import com.evrinor.common.statemachine.Excuse
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.StateExtractorDelegateProvider
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.SubMachine
import com.evrinor.common.statemachine.SuperState
import com.evrinor.identity.client.common.statemachine.NewDeviceReadyToSync
import com.evrinor.memento.client.common.component.sync.StoredSyncManager
import com.evrinor.memento.client.common.statemachine.memento_user.SyncComplete
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.components.LocalStorageProvider
import com.evrinor.memento.common.components.RemoteStorageProvider
import com.evrinor.memento.common.components.toSupportedStorageProviderEnum
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.ManageRemoteStorageCredentialsUseCase
import kotlin.reflect.KClass
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The storages of this device (local drives and cloud accounts) and everything done with them.
 * Storage-management actions go to handleManageStorageAction and handleAddingRemoteStorage; the
 * browsing and transfer actions are not handled yet and leave the state as it is.
 */
class UserFileStorageSubMachine(
    superMachine: StateMachine,
    val remoteStorageProvider: RemoteStorageProvider,
    val localStorageProvider: LocalStorageProvider,
    val oAuth2Client: OAuth2Client,
    val manageRemoteStorageCredentialsUseCaseClient: ManageRemoteStorageCredentialsUseCase.ManageRemoteStorageCredentialsUseCaseClient,
    val storedSyncManager: StoredSyncManager,
) : SubMachine<UserFileStorageState>(UserFileStorageState(), superMachine) {

    companion object {
        val SuperState.userFileStorageState by StateExtractorDelegateProvider(
            UserFileStorageState::class.simpleName ?: throw RuntimeException("Anonymous class"),
            ::getUserFileStorageState
        )

        // The JVM name differs from the getter of userFileStorageState, which has the same signature.
        @JvmName("userFileStorageStateOf")
        fun getUserFileStorageState(superState: SuperState): UserFileStorageState =
            superState.submachineStates[UserFileStorageState::class.simpleName!!] as? UserFileStorageState
                ?: throw RuntimeException("UserFileStorageState state not found in super state.")
    }

    /** Tokens whose refresh is running; a second request for one of them only queues its action. */
    val tokensUnderRefresh: MutableSet<AuthorizationAndRefreshToken> = mutableSetOf()

    /** Per storage id, the actions to run again once its token is refreshed. */
    val actionsWaitingOnRefresh: MutableMap<String, List<StorageAction>> = mutableMapOf()

    override val listeningForActionTypes: List<KClass<*>> = listOf(
        StorageAction::class,
        StorageSyncRequested::class,
        NewDeviceReadyToSync::class,
        SyncComplete::class,
        ResetDevice::class,
        ClearCompletedOperations::class,
    )

    override fun provideStateSerializersModule(): SerializersModule {
        return SerializersModule {
            polymorphic(State::class) {
                subclass(UserFileStorageState::class, UserFileStorageState.serializer())
            }
        }
    }

    /**
     * Lists the storages both providers already hold, and starts listening for the metered state
     * of the network.
     */
    override fun prepareInitialState(suppliedInitialState: UserFileStorageState): UserFileStorageState {
        NetworkConnectivityUtil.addNetworkMeteredStateChangedListener { isMetered ->
            launchInSubMachineScope {
                superMachine.process(if (isMetered) ConnectionIsMetered else ConnectionIsNotMetered)
            }
        }
        val localStates = localStorageProvider.listStorageIds().mapNotNull { localStorageProvider.getStorageState(it) }
        val remoteStates = remoteStorageProvider.getAllControllers().map { controller ->
            val record = remoteStorageProvider.getCurrentRecordForStorageController(controller.storageId)
            IndividualStorageState(
                controller.storageId,
                record.remoteStorageMementoName,
                controller.toSupportedStorageProviderEnum(),
                0u,
                0u
            )
        }
        val states = (localStates + remoteStates).associateBy { it.storageId }
        return suppliedInitialState.copy(
            availableStorageIds = states.keys.toList(),
            individualStorageStates = states
        )
    }

    /** One excuse per running transfer, each done when its job ends. */
    override fun askToDestroy(currentState: SuperState): List<Excuse> {
        val state = getUserFileStorageState(currentState)
        return state.runningTransferJobs.map { (operationId, jobAndInformation) ->
            val completed = CompletableDeferred<Unit>()
            jobAndInformation.job.invokeOnCompletion { completed.complete(Unit) }
            Excuse(state.operations.runningOperationsMap[operationId]?.description() ?: "$operationId", completed)
        }
    }

    override suspend fun handleAction(
        superstate: SuperState,
        substate: UserFileStorageState,
        action: Action
    ): UserFileStorageState {
        return when (action) {
            is ManageStorageAction -> handleManageStorageAction(superstate, substate, action)
            is AddStorageAction -> handleAddingRemoteStorage(superstate, substate, action)
            is StorageSyncRequested, is NewDeviceReadyToSync -> syncRemoteStorageCredentials(substate)
            is SyncComplete -> {
                // Only the credential sync started here runs in this state's operations.
                if (action.remoteStorageCredentials && substate.operations.runningOperationsMap.containsKey(action.operationId)) {
                    substate.copy(
                        operations = substate.operations.completeOperation(
                            action.operationId,
                            OperationStatus.SUCCESS,
                            MementoStrings.mementoUserStorageSubMachineStrings.success
                        )
                    )
                } else {
                    substate
                }
            }
            is ResetDevice -> {
                remoteStorageProvider.reset()
                localStorageProvider.reset()
                tokensUnderRefresh.clear()
                actionsWaitingOnRefresh.clear()
                UserFileStorageState()
            }
            is ClearCompletedOperations -> substate.copy(
                operations = substate.operations.copy(
                    completedOperationsMap = emptyMap(),
                    adHocNotifications = emptyMap()
                )
            )
            // Browsing (part 19) and transfers (part 20) are joined later.
            else -> substate
        }
    }

    /**
     * Compares the hash of the records on the memento server with the one of this device and, when
     * they differ, reports the added, renamed and removed records as a StorageSyncChange. It always
     * ends with SyncComplete, which a new device waits for to finish its onboarding.
     */
    private suspend fun syncRemoteStorageCredentials(substate: UserFileStorageState): UserFileStorageState {
        val (operations, operationId) = substate.operations.addOperation(SyncingProvidersOperation())
        launchUseCaseAndHandleExceptions(operationId, failureHandlerBlock = { }) {
            val serverHash = manageRemoteStorageCredentialsUseCaseClient.getCurrentRemoteStorageRecordsHash().hash
            if (serverHash != remoteStorageProvider.getCurrentRecordsHash()) {
                val records = manageRemoteStorageCredentialsUseCaseClient.retrieveRemoteStorageProviders()
                val known = remoteStorageProvider.getAllControllers().associate {
                    it.storageId to remoteStorageProvider.getCurrentRecordForStorageController(it.storageId)
                }
                val updated = records.filter { (id, record) ->
                    known[id]?.let { it.remoteStorageMementoName != record.remoteStorageMementoName } ?: false
                }
                val removed = known - records.keys
                updated.forEach { (id, record) -> remoteStorageProvider.updateStorageControllerName(id, record.remoteStorageMementoName) }
                removed.keys.forEach { remoteStorageProvider.removeAccount(it) }
                remoteStorageProvider.updateCurrentRecordsHash(serverHash)
                superMachine.process(StorageSyncChange(records - known.keys, updated, removed))
            }
            superMachine.process(SyncComplete(operationId, remoteStorageCredentials = true))
        }
        return substate.copy(operations = operations)
    }
}

fun DI.MainBuilder.remoteStorageSubmachineDI() {
    bind<UserFileStorageSubMachine> {
        singleton {
            UserFileStorageSubMachine(instance(), instance(), instance(), instance(), instance(), instance())
        }
    }
}
