/*
 * Adds file storages to the user file storage sub-machine, either remote accounts through OAuth or
 * local drives. Each request action first checks for limits and duplicates, then registers a
 * pending operation in the substate and returns at once. Slow work runs in coroutines, and each
 * coroutine reports back by sending a follow-up action through superMachine.process. Those
 * follow-up actions re-enter this handler, which completes the operation by its operationId and
 * adds the new storage id and its state. The operation must be added before the coroutine starts,
 * because the coroutine keeps the id it needs to complete later.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.oauth.OAuth2Client
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserSubMachine
import com.evrinor.memento.client.common.statemachine.navigation.DismissWelcomeAndAddBrowser
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.components.LocalStorageController
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.AccountLimitReached
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.payments.model.MementoSubscriptionsProducts
import com.evrinor.utils.logging.simpleClassNameOrDefault
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Returns the next substate at once for every action branch; results of asynchronous work arrive
 * later as new actions handled by the other branches.
 */
suspend fun UserFileStorageSubMachine.handleAddingRemoteStorage(superstate: SuperState, substate: UserFileStorageState, action: AddStorageAction): UserFileStorageState {
    when(action) {
        is RequestOAuthTokenBecauseRemoteAccountIsAdded -> {
            val mementoUser = MementoUserSubMachine.getMementoUserState(superstate).mementoUser
            val product = mementoUser?.subscription?.product
            // The limit comes from the user's subscription product; the user and the subscription
            // may both be null, and then fromProduct receives a null product.
            val limit = MementoSubscriptionsProducts.Version1.fromProduct(product).storageLimit
            val currentStorageCount = remoteStorageProvider.getAllControllers().size.toUInt()
            // Counts the controllers already registered. For example, with a limit of 3 and 3
            // controllers, the request is refused with a message and no operation is created.
            if (currentStorageCount >= limit) {
                launchInSubMachineScope {
                    superMachine.process(ShowAdHocMessage(MementoStrings.mementoAddRemoteStorageStrings.accountLimitReached(limit)))
                }
                return substate
            }

            // Any controller with the same provider and user rejects the request.
            val remoteStorageAlreadyRegisteredBeforeGettingToken = remoteStorageProvider.getAllControllers().firstOrNull { controller ->
                val credentials = remoteStorageProvider.getCurrentRecordForStorageController(controller.storageId)
                // This check compares against the username typed into the action, so it can miss
                // an account whose token owner turns out different; the check is repeated against
                // the owner after the token arrives.
                credentials.storageType == action.supportedRemoteStorageProvider && credentials.remoteStorageUserId == action.username
            }
            if (remoteStorageAlreadyRegisteredBeforeGettingToken != null) {
                launchInSubMachineScope {
                    superMachine.process(ShowAdHocMessage(MementoStrings.mementoAddRemoteStorageStrings.alreadyPresent("${action.supportedRemoteStorageProvider} ${action.username}")))
                }
                return substate
            }
            // addOperation returns the new operation collection together with the id that the
            // coroutine below uses to complete or fail this operation.
            val (operations, operationId) = substate.operations.addOperation(
                AddingRemoteStorageOperation(
                    action.supportedRemoteStorageProvider.name
                )

            )
            launchInSubMachineScope {
                // Shared tokens default to false when there is no stored configuration or feature
                // block; the same flag shapes the OAuth parameters, the token request and the
                // stored record.
                val enableSharedTokensConfiguration = storedSyncManager.getStoredConfiguration()?.developmentAndExperimentalFeatures?.enableSharedTokens ?: false

                val oauth2Configuration = action.supportedRemoteStorageProvider.oauth2Configuration
                val oauth2Parameters = action.supportedRemoteStorageProvider.oauth2Parameters
                // Cancellation propagates. Any other failure completes the operation with FAILURE. A missing scope gets
                // its own message, and other errors show their message or class name.
                val authAndRefreshToken = try {
                    // The !! assertions sit inside the try, so a provider without OAuth
                    // configuration or parameters ends in the generic failure branch below.
                    oAuth2Client.requestToken(
                        action.username,
                        oauth2Configuration!!,
                        oauth2Parameters!!(enableSharedTokensConfiguration),
                        enableSharedTokensConfiguration
                    )
                } catch (serverException: Exception) {
                    if (serverException is CancellationException) throw serverException
                    when(serverException) {
                        is OAuth2Client.InvalidScopeException -> {
                            superMachine.process(AddingRemoteStorageFailed(MementoStrings.mementoUserStorageSubMachineStrings.missingScope, operationId))
                        }
                        else -> {
                            // The reason falls back to the exception's simple class name, or
                            // "Unknown class", when the exception has no message.
                            superMachine.process(AddingRemoteStorageFailed(MementoStrings.mementoUserStorageSubMachineStrings.operationFailed(
                                serverException.message ?: simpleClassNameOrDefault(serverException::class, "Unknown class"))
                                , operationId))
                        }
                    }
                    // Leaves only the coroutine; the substate returned earlier already holds the
                    // pending operation, and the action sent above marks it failed.
                    return@launchInSubMachineScope
                }
                this@handleAddingRemoteStorage.logger.debug("Got token")
                // Repeats the duplicate check with the owner reported by the token, which is the
                // identity actually stored in records.
                val remoteStorageAlreadyRegisteredAfterGettingToken = remoteStorageProvider.getAllControllers().firstOrNull { controller ->
                    val credentials = remoteStorageProvider.getCurrentRecordForStorageController(controller.storageId)
                    credentials.storageType == action.supportedRemoteStorageProvider && credentials.remoteStorageUserId == authAndRefreshToken.owner
                }
                if (remoteStorageAlreadyRegisteredAfterGettingToken != null) {
                    // The failure reason wraps the already-present text inside the generic
                    // operation-failed text.
                    superMachine.process(
                        AddingRemoteStorageFailed(
                            reason = MementoStrings.mementoUserStorageSubMachineStrings.operationFailed(MementoStrings.mementoAddRemoteStorageStrings.alreadyPresent("${action.supportedRemoteStorageProvider} ${authAndRefreshToken.owner}")),
                            operationId = operationId
                        )
                    )
                    return@launchInSubMachineScope
                }
                val storedProviders = manageRemoteStorageCredentialsUseCaseClient.retrieveRemoteStorageProviders()
                // singleOrNull yields null when no record matches and also when several do, so in
                // both cases a new record is created below.
                val storageProviderRecord = storedProviders.entries.singleOrNull { record ->
                    record.value.storageType == action.supportedRemoteStorageProvider && record.value.remoteStorageUserId == authAndRefreshToken.owner
                }
                if(storageProviderRecord != null) {
                    //This means we had remote storage provider record, but we didn't have the controller
                    val filledInCredentials = storageProviderRecord
                        .value
                        .copy(authorizationAndRefreshToken = authAndRefreshToken.copy(mementoStorageId = storageProviderRecord.key))
                    // The controller is registered under the existing record key, with the token's
                    // storage id set to that same key.
                    remoteStorageProvider.addStorageController(storageProviderRecord.key, filledInCredentials)
                    superMachine.process(OAuthTokenSynced(storageProviderRecord.key, operationId))
                    launchInSubMachineScope {
                        superMachine.process(DismissWelcomeAndAddBrowser)
                    }
                    return@launchInSubMachineScope
                }

                val remoteStorageProviderCredentials = RemoteStorageProviderRecord(
                    action.supportedRemoteStorageProvider,
                    authAndRefreshToken.owner,
                    authAndRefreshToken,
                    enableSharedTokensConfiguration
                )
                // On success the returned value is later split into the new controller id and the
                // new records hash.
                val newHashOfRecords = try {
                    manageRemoteStorageCredentialsUseCaseClient.addRemoteStorageProvider(remoteStorageProviderCredentials)
                } catch (e: UseCaseUnionException) {
                    // A server-side account limit shows an extra message, and the operation is
                    // still failed below.
                    if (e.useCaseException is AccountLimitReached) {
                        launch {
                            superMachine.process(ShowAdHocMessage("Remote storage limit reached."))
                        }
                    }
                    // A removed, banned or unknown device also triggers a device reset, along with
                    // the failure.
                    if (e.commonServerException is CommonServerException.DeviceRemovedBannedOrNeverExisted) {
                        launchInSubMachineScope {
                            superMachine.process(ResetDevice)
                        }
                    }
                    superMachine.process(
                        AddingRemoteStorageFailed(
                            reason = MementoStrings.mementoUserStorageSubMachineStrings.operationFailed(
                                e.message ?: simpleClassNameOrDefault(
                                    e::class,
                                    "Unknown class"
                                )
                            ),
                            operationId = operationId
                        )
                    )
                    return@launchInSubMachineScope
                }
                // This local name shadows the handler's action parameter for the rest of the
                // coroutine.
                val action = AddingRemoteStorageSuccess(newHashOfRecords, remoteStorageProviderCredentials, operationId)
                superMachine.process(action)
            }
            // Returns with the operation still pending; the coroutine completes it later through
            // the Failed or Success branches.
            return substate.copy(operations = operations)
        }
        is RequestLocalStorage -> {
            // Each local storage id is resolved to its controller and cast to
            // LocalStorageController so its drive can be compared.
            val currentAddedStorages = localStorageProvider.listStorageIds().map {
                localStorageProvider.getStorageController(it) as LocalStorageController
            }
            val existingStorageWithThisDrive = currentAddedStorages.singleOrNull {
                it.drive == action.drive
            }
            // A drive already in use is refused with a message, and the state stays unchanged.
            if (existingStorageWithThisDrive != null) {
                launchInSubMachineScope {
                    superMachine.process(ShowAdHocMessage(MementoStrings.mementoAddRemoteStorageStrings.alreadyPresent(MementoStrings.mementoFileBrowserScreenStrings.localStorage)))
                }
                return substate
            }
            // The controller is created at once, before the operation is registered, and its id is
            // carried into LocalStorageAdded.
            val storageId = localStorageProvider.addStorageController(action.drive)
            val (operations, operationId) = substate.operations.addOperation(
                AddingRemoteStorageOperation(
                    action.localProvider.name
                )

            )
            // Completion is sent as a separate action so that the LocalStorageAdded branch adds
            // the storage to the state.
            launchInSubMachineScope {
                superMachine.process(LocalStorageAdded(operationId, storageId))
            }

            return  substate.copy(
                operations = operations
            )
        }
        is LocalStorageAdded -> {
            // Expects the state to exist, because RequestLocalStorage added the controller before
            // sending this action.
            val localStorageController = localStorageProvider.getStorageState(action.storageId)!!
            launchInSubMachineScope {
                superMachine.process(DismissWelcomeAndAddBrowser)
            }

            val operations = substate.operations.completeOperation(
                action.operationId,
                OperationStatus.SUCCESS,
                MementoStrings.mementoUserStorageSubMachineStrings.success
            )
            // Both the id list and the state map gain the new storage, and the operation is marked
            // successful.
            return substate.copy(
                availableStorageIds = substate.availableStorageIds + action.storageId,
                individualStorageStates = substate.individualStorageStates + (action.storageId to  localStorageController),
                operations = operations
            )

        }
        is AddingRemoteStorageFailed -> {
            // A failure only completes the operation with the reason; no storage lists change.
            val operations = substate.operations.completeOperation(
                action.operationId,
                OperationStatus.FAILURE,
                action.reason
            )
            return substate.copy(operations = operations)
        }
        is AddingRemoteStorageSuccess -> {


            val authAndRefresh = action.remoteStorageProviderCredentials.authorizationAndRefreshToken
            // The pair comes from addRemoteStorageProvider: the controller id assigned to the new
            // record and the updated records hash.
            val (remoteStorageControllerId, newHash) = action.remoteStorageControllerIdAndNewHash
            val individualStorage = IndividualStorageState(
                remoteStorageControllerId,
                action.remoteStorageProviderCredentials.remoteStorageMementoName,
                action.remoteStorageProviderCredentials.storageType,
                0u,
                0u
            )
            // Registers the controller with a copy of the token whose storage id equals the
            // controller id, in the same way as the existing-record path.
            remoteStorageProvider.addStorageController(
                remoteStorageControllerId,
                action.remoteStorageProviderCredentials.copy(
                    authorizationAndRefreshToken = authAndRefresh!!.copy(mementoStorageId = remoteStorageControllerId)
                )
            )

            // Stores the hash returned with the new record, so the provider's records hash matches
            // the server's after the addition.
            remoteStorageProvider.updateCurrentRecordsHash(newHash)

            val operations = substate.operations.completeOperation(
                action.operationId,
                OperationStatus.SUCCESS,
                MementoStrings.mementoUserStorageSubMachineStrings.success
            )

            // The new storage is added to the id list and the state map together, in the same step
            // that completes the operation.
            val newUserFileStorageState = substate.copy(
                availableStorageIds = substate.availableStorageIds + remoteStorageControllerId,
                individualStorageStates = substate.individualStorageStates + (remoteStorageControllerId to individualStorage),
                operations = operations
            )

            // Navigation runs in its own coroutine after the state change has been returned.
            launchInSubMachineScope {
                superMachine.process(DismissWelcomeAndAddBrowser)
            }

            return newUserFileStorageState
        }
    }

}
