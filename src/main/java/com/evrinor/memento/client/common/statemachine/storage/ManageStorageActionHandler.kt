/*
 * Reduces every ManageStorageAction for the user file storage sub-machine into a new
 * UserFileStorageState, covering OAuth token refresh, syncing storage changes for user review, and
 * removing and renaming storages. Each branch returns a state built with copy; slower work is
 * started in the background through launchInSubMachineScope or launchUseCaseAndHandleExceptions,
 * while the request branches record an operation id in substate.operations. The success and
 * failure branches complete an operation by id with SUCCESS or FAILURE. Token refresh also uses
 * two collections held on the sub-machine across calls: tokensUnderRefresh, the tokens with a
 * refresh in flight, and actionsWaitingOnRefresh, the retry actions queued per storage id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.components.LocalStorageControllerExceptions
import com.evrinor.memento.common.components.Ordering
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.components.toSupportedStorageProviderEnum
import com.evrinor.memento.common.localization.MementoStrings

/**
 * Returns the next substate for one action; superstate is accepted but not read. Every branch ends
 * in a return or a throw, so a thrown RuntimeException aborts the whole transition and no partial
 * state is produced.
 */
suspend fun UserFileStorageSubMachine.handleManageStorageAction(
    @Suppress("UNUSED_PARAMETER") superstate: SuperState,
    substate: UserFileStorageState,
    action: ManageStorageAction
): UserFileStorageState {
    when (action) {
        is RequestOAuthTokenRefresh -> {
            println("Oauth token for ${action.storageId} requested")
            // A null remote controller means no remote storage is registered under this id, so no
            // refresh can be started.
            val remoteControllerToRefresh = remoteStorageProvider.getStorageController(action.storageId)
            if (remoteControllerToRefresh == null) {
                logger.warn("Storage provider ${action.storageId} doesn't exist, returning")
                // Even without a controller, a non-null retryAction is handed to
                // RetryOAuthTokenRefreshBlock, which runs in a coroutine and is invoked with that
                // coroutine's scope.
                if (action.retryAction != null) {
                    launchInSubMachineScope {
                        RetryOAuthTokenRefreshBlock(this@handleManageStorageAction, action)(this)
                    }
                }
                // The operation that triggered the refresh is removed from runningOperationsMap,
                // not completed, so it leaves the running list without a SUCCESS or FAILURE
                // status.
                if (action.operationIdBeingReplaced != null) {
                    val modifiedOperations = with(substate.operations) {
                        copy(
                            runningOperationsMap = runningOperationsMap - action.operationIdBeingReplaced
                        )
                    }
                    return substate.copy(
                        operations = modifiedOperations
                    )
                } else {
                    return substate
                }
            } else {
                // The token comes from the current record for the controller; the !! throws if
                // that record holds no authorization and refresh token.
                val tokenToRefresh =
                    remoteStorageProvider.getCurrentRecordForStorageController(
                        remoteControllerToRefresh.storageId
                    ).authorizationAndRefreshToken!!
                //Save in queue
                actionsWaitingOnRefresh.set(
                    action.storageId,
                    actionsWaitingOnRefresh[action.storageId].orEmpty() +
                            listOf(action.retryAction).filterNotNull()
                )
                // The retry is queued before this check, so callers that arrive while a refresh is
                // running still get queued. Example: two requests for storage s1 with retries A
                // and B; the first adds the token and launches the refresh, the second finds the
                // token present and only extends the queue to [A, B]. A null retryAction adds
                // nothing, because of filterNotNull.
                if (!tokensUnderRefresh.contains(tokenToRefresh)) {
                    tokensUnderRefresh.add(tokenToRefresh)
                    // A missing stored configuration or a missing flag both count as false.
                    val isTokenShareable =
                        storedSyncManager.getStoredConfiguration()?.developmentAndExperimentalFeatures?.enableSharedTokens
                            ?: false
                    // The token stays in tokensUnderRefresh until the OAuthTokenRefreshSuccess or
                    // OAuthTokenRefreshFailed branch removes it, which is what blocks duplicate
                    // refreshes.
                    launchInSubMachineScope {
                        refreshStorageToken(
                            remoteControllerToRefresh,
                            isTokenShareable,
                            action,
                            tokenToRefresh
                        )
                    }

                    // Same removal as in the missing-controller path: the triggering operation
                    // leaves runningOperationsMap without a completion status.
                    if (action.operationIdBeingReplaced != null) {
                        logger.debug("Removing ID of operation that caused token refresh ${action.operationIdBeingReplaced}")
                        val modifiedOperations = with(substate.operations) {
                            copy(
                                runningOperationsMap = runningOperationsMap - action.operationIdBeingReplaced
                            )
                        }
                        return substate.copy(
                            operations = modifiedOperations
                        )
                    } else {
                        return substate
                    }
                } else {
                    // The retry was already queued above, so this path changes no state.
                    logger.debug("Already refreshing token, added to map. Returning")
                    return substate
                }
            }
        }
        is OAuthTokenRefreshFailed -> {
            logger.debug("Removing account after token refresh failure ${action.failedToken.mementoStorageId}")
            // This check guards the !! uses below. A null or empty id throws before any account is
            // removed.
            if (action.failedToken.mementoStorageId.isNullOrEmpty()) {
                throw RuntimeException("Null storage id in failed refresh token")
            }
            // The account is removed from the provider synchronously, and the failed token is
            // released from the in-flight set so a later request can refresh again.
            // removeAccountUseCase then runs in the background with no operation id and an empty
            // failure handler.
            remoteStorageProvider.removeAccount(action.failedToken.mementoStorageId!!)
            tokensUnderRefresh.remove(action.failedToken)
            launchUseCaseAndHandleExceptions(
                operationId = null,
                failureHandlerBlock = { },
                useCaseExecutionBlock = { removeAccountUseCase(action.failedToken.mementoStorageId) }
            )
            // The storage id is dropped from both the id list and the per-storage state map.
            return substate.copy(
                availableStorageIds = substate.availableStorageIds - action.failedToken.mementoStorageId!!,
                individualStorageStates = substate.individualStorageStates - action.failedToken.mementoStorageId!!
            )
        }
        is OAuthTokenRefreshSuccess -> {
            logger.debug("Token refresh success")
            // Matching is by storage id rather than by token equality. single() throws if no
            // in-flight token, or more than one, carries this storage id.
            val token =
                tokensUnderRefresh.filter { it.mementoStorageId == action.refreshedToken.mementoStorageId }.single()
            tokensUnderRefresh.remove(token)
            return substate
        }
        is StorageSyncChange -> {
            // Each provider that needs a token becomes an ADDED change. userActionRequired is true
            // only when the credentials carry no authorization and refresh token.
            val addedSyncedChanges =
                action.providersRequringTokens.map { (mementoStorageId, storageProviderCredentials) ->
                    StorageSyncedChange(
                        changeType = StorageSyncedChange.ChangeType.ADDED,
                        storageType = storageProviderCredentials.storageType.presentableName,
                        accountFriendlyName = storageProviderCredentials.remoteStorageUserId,
                        storageMementoName = storageProviderCredentials.remoteStorageMementoName,
                        mementoRemoteStorageId = mementoStorageId,
                        storageProviderCredentials = storageProviderCredentials,
                        userActionRequired = storageProviderCredentials.authorizationAndRefreshToken == null,
                        tokenAvailable = false,
                        dismissed = false
                    )
                }
            // Removed providers become REMOVED changes that never ask for user action.
            val removedSyncedChanges = action.removedProviders.map() { (mementoId, storageProviderCredentials) ->
                StorageSyncedChange(
                    changeType = StorageSyncedChange.ChangeType.REMOVED,
                    storageType = storageProviderCredentials.storageType.presentableName,
                    accountFriendlyName = storageProviderCredentials.remoteStorageUserId,
                    storageMementoName = storageProviderCredentials.remoteStorageMementoName,
                    mementoRemoteStorageId = mementoId,
                    storageProviderCredentials = storageProviderCredentials,
                    userActionRequired = false,
                    tokenAvailable = false,
                    dismissed = false
                )
            }
            // Updated providers are only logged; they produce no review entries.
            action.updatedProviders.forEach { (mementoStorageId, providerCredentials) ->
                logger.debug("Updated $mementoStorageId ${providerCredentials.remoteStorageMementoName}")
            }
            // The review list is rebuilt from this action alone, so earlier changes that are not
            // reported again drop out of syncedChangesToReview.
            val changesForReview =
                addedSyncedChanges + removedSyncedChanges

            //Check if we have already seen changes that are dismissed, keep them that way
            val alreadyReviewedSyncedChanges = substate.syncedChangesToReview
                .filterIsInstance<StorageSyncedChange>()
                .filter { it.dismissed }

            // A change the user already dismissed stays dismissed when the same storage id is
            // reported again. singleOrNull yields null if zero or several dismissed entries match,
            // and in that case the fresh, undismissed change is used.
            val finalChangesForReview = changesForReview
                .map { syncedChange ->
                    val dismissedChange = alreadyReviewedSyncedChanges
                        .singleOrNull { it.mementoRemoteStorageId == syncedChange.mementoRemoteStorageId }
                    if (dismissedChange != null) {
                        //Keep the changes as they were
                        syncedChange.copy(
                            dismissed = dismissedChange.dismissed
                        )
                    } else {
                        syncedChange
                    }

                }
            // Added providers are not put into availableStorageIds here; the OAuthTokenSynced
            // branch adds them once their token has been synced.
            val newStorageIds = substate.availableStorageIds -
                    (removedSyncedChanges.map { it.mementoRemoteStorageId }).toSet()

            //First, check and remove non-existent storage controllers/storage ids that need remove
            val validatedStorageIds = newStorageIds.filter { storageId ->
                try {
                    // The call only probes the id. StorageInvalidRequiresRemoval schedules
                    // requestRemoveStorage and filters the id out, while any other exception
                    // propagates and aborts the transition.
                    localStorageProvider.getStorageController(storageId)
                    //We are just checking, we don't care about the result here, just the failure
                    true
                } catch (e: LocalStorageControllerExceptions.StorageInvalidRequiresRemoval) {
                    launchInSubMachineScope {
                        requestRemoveStorage(storageId)
                    }
                    false
                }
            }

            // sortedBy on a Boolean puts false before true and is stable, so changes still pending
            // are listed first and keep their relative order.
            return substate.copy(
                availableStorageIds = validatedStorageIds,
                individualStorageStates = validatedStorageIds.associateWith {
                    // The local controller is checked first, so an id known to both providers is
                    // treated as local.
                    val localStorageController = localStorageProvider.getStorageController(it)
                    val remoteStorageController = remoteStorageProvider.getStorageController(it)
                    when {
                        localStorageController != null -> {
                            val oldStorageState = substate.individualStorageStates[it]
                            // The !! expects a local state whenever a local controller exists.
                            // View settings carry over from the old state, and an id without one
                            // falls back to TREE, BY_NAME and DESCENDING.
                            localStorageProvider.getStorageState(it)!!.copy(
                                fileViewType = oldStorageState?.fileViewType ?: FileViewType.TREE,
                                sortBy = oldStorageState?.sortBy ?: SortBy.BY_NAME,
                                ordering = oldStorageState?.ordering ?: Ordering.DESCENDING,
                            )
                        }
                        remoteStorageController != null -> {
                            val storageProviderCredentials = remoteStorageProvider.getCurrentRecordForStorageController(
                                it
                            )
                            val oldStorageState = substate.individualStorageStates[it]
                            // A remote storage gets a fresh state with 0u for the two positional
                            // arguments, while the previous view settings are kept in the same way
                            // as for local storages.
                            val newState = IndividualStorageState(
                                storageId = it,
                                storageMementoName = storageProviderCredentials.remoteStorageMementoName,
                                supportedStorageProvider =
                                remoteStorageController.toSupportedStorageProviderEnum(),
                                0u,
                                0u,
                                fileViewType = oldStorageState?.fileViewType ?: FileViewType.TREE,
                                sortBy = oldStorageState?.sortBy ?: SortBy.BY_NAME,
                                ordering = oldStorageState?.ordering ?: Ordering.DESCENDING,

                                )
                            newState
                        }
                        else -> {
                            // An id that is still listed but has neither controller throws,
                            // discarding the entire sync result.
                            throw RuntimeException("Neither a remote or local controller ${it}")
                        }
                    }

                },
                syncedChangesToReview = finalChangesForReview
                    .sortedBy { it.dismissed }
            )
        }
        is UserReviewedSync -> {
            // Only changes that required user action are kept, and each is marked dismissed.
            // Changes that never required action, including every REMOVED entry, leave the list.
            val finalChangesForReview = substate.syncedChangesToReview
                .filterIsInstance<StorageSyncedChange>()
                .filter { it.userActionRequired }
                .map {
                    it.copy(dismissed = true)
                }.sortedBy { it.dismissed }

            return substate.copy(
                syncedChangesToReview = finalChangesForReview
            )
        }
        is RequestOAuthTokenSync -> {
            // The sync runs in the background, while the matching change is marked tokenAvailable
            // right away and any earlier error message is cleared.
            launchInSubMachineScope {
                SyncOAuthTokenBlock(action, this@handleManageStorageAction)(this)
            }
            val changeToUpdate = substate.syncedChangesToReview
                .filterIsInstance<StorageSyncedChange>()
                .singleOrNull {
                    it.mementoRemoteStorageId == action.storageId
                }
            if (changeToUpdate != null) {
                val updatedChange = changeToUpdate.copy(
                    tokenAvailable = true,
                    errorMessage = ""
                )

                // The minus operator removes the first element equal to the old change and the
                // plus operator appends the updated one. The stable sort then moves it among the
                // undismissed entries.
                val updatedAndSortedList = (substate.syncedChangesToReview - changeToUpdate + updatedChange)
                    .sortedBy { it.dismissed }

                return substate.copy(
                    syncedChangesToReview = updatedAndSortedList
                )
            } else {
                // The background sync has already been launched, so it proceeds even though no
                // change is updated.
                logger.warn("Syncing a token without a change shown to user. This might be an error.")
            }
            return substate
        }
        is OAuthTokenSynced -> {
            // This local substate shadows the parameter, so when operationId is present every
            // later read in this branch sees the operation already completed as SUCCESS.
            val substate = action.operationId?.let {
                substate.copy(operations = substate.operations.completeOperation(it, OperationStatus.SUCCESS, MementoStrings.mementoUserStorageSubMachineStrings.success))
            } ?: substate
            val changeToUpdate = substate.syncedChangesToReview
                .filterIsInstance<StorageSyncedChange>()
                .singleOrNull {
                    it.mementoRemoteStorageId == action.storageId
                }
            if (changeToUpdate != null) {
                // Once synced, the change no longer needs action and is dismissed, which sorts it
                // after the pending entries.
                val updatedChange = changeToUpdate.copy(
                    userActionRequired = false,
                    dismissed = true
                )
                val updatedList = (substate.syncedChangesToReview - changeToUpdate) + updatedChange
                // The !! expects the remote controller to be registered by now. Only fileViewType
                // is carried over; the other view settings take the constructor's defaults.
                val individualStorageState = IndividualStorageState(
                    storageId = changeToUpdate.mementoRemoteStorageId,
                    storageMementoName = changeToUpdate.storageMementoName,
                    supportedStorageProvider = remoteStorageProvider.getStorageController(changeToUpdate.mementoRemoteStorageId)!!
                        .toSupportedStorageProviderEnum(),
                    0u,
                    0u,
                    fileViewType = substate.individualStorageStates[action.storageId]?.fileViewType
                        ?: FileViewType.TREE
                )

                // This is the point where a newly synced remote storage becomes available and gets
                // its own per-storage state.
                return substate.copy(
                    availableStorageIds = substate.availableStorageIds + action.storageId,
                    individualStorageStates = substate.individualStorageStates +
                            (action.storageId to individualStorageState),
                    syncedChangesToReview = updatedList.sortedBy { it.dismissed }
                )
            }
            // Without a matching change, only the operation completion from above is kept.
            return substate
        }
        is OAuthTokenSyncFailed -> {
            // A failed sync must correspond to a change shown for review; otherwise it throws.
            val changeToUpdate = substate.syncedChangesToReview
                .filterIsInstance<StorageSyncedChange>()
                .singleOrNull {
                    it.mementoRemoteStorageId == action.storageId
                } ?: throw RuntimeException("Missing change to update")
            // Only WRONG_SCOPE sets the missing-scope message. Any other reason leaves the
            // existing errorMessage untouched and just clears tokenAvailable.
            val updatedChange = if (action.reason == OAuthSyncFailureReason.WRONG_SCOPE) {
                changeToUpdate.copy(
                    tokenAvailable = false,
                    errorMessage = MementoStrings.mementoUserStorageSubMachineStrings.missingScope
                )
            } else {
                changeToUpdate.copy(
                    tokenAvailable = false
                )
            }

            val updatedList = (substate.syncedChangesToReview - changeToUpdate) + updatedChange

            return substate.copy(
                syncedChangesToReview = updatedList.sortedBy { it.dismissed }
            )
        }
        is UserRequestedRemoveStorage -> {
            // nameState is true when the id is listed in availableStorageIds; it is passed on to
            // removeStorageSubstate.
            val storageId = action.storageId
            val nameState = if (true == !substate.availableStorageIds.contains(storageId)) {
                logger.warn("Storage id not present on devce $storageId")
                false
            } else {
                true
            }
            val localStorageController = localStorageProvider.getStorageController(storageId)
            val remoteStorageController = remoteStorageProvider.getStorageController(storageId)
            when {
                // Local removal is synchronous. The operation is added and completed in the same
                // step, so it never appears as running, and the id is cleared from all four
                // per-storage collections.
                localStorageController != null -> {

                    localStorageProvider.removeStorageController(storageId)
                    val (updatedOperations, operationId) = substate.operations
                        .addOperation(RemovingRemoteStorageOperation("LOCAL"))

                    return substate.copy(
                        availableStorageIds = substate.availableStorageIds - storageId,
                        individualStorageStates = substate.individualStorageStates - storageId,
                        loadedFoldersMap = substate.loadedFoldersMap - storageId,
                        loadedFoldersActionMap = substate.loadedFoldersActionMap - storageId,
                        operations = updatedOperations.completeOperation(
                            operationId,
                            OperationStatus.SUCCESS,
                            EvriNorStrings.commonStrings.success
                        )
                    )
                }
                // The display name falls back to a generic unknown-storage string when the id has
                // no state.
                remoteStorageController != null -> {
                    val storageMementoName =
                        substate.individualStorageStates[storageId]?.storageMementoName ?: MementoStrings.mementoUserStorageSubMachineStrings.unknownStorageName
                    val (updatedOperations, operationId) = substate.operations
                        .addOperation(RemovingRemoteStorageOperation(storageMementoName))
                    // The operation stays running in the returned state until the
                    // RemoveStorageSuccess or RemoveStorageFailure branch completes it by id.
                    launchUseCaseAndHandleExceptions(
                        operationId = operationId,
                        failureHandlerBlock = { removeStorageFailureHandler(storageId, operationId) },
                        useCaseExecutionBlock = { removeStorageSubstate(nameState, storageId, operationId) }
                    )
                    return substate.copy(
                        operations = updatedOperations,
                    )
                }
                else -> {
                    // With neither controller, removal is still attempted, but without an
                    // operation. A later RemoveStorageSuccess with a null operationId then leaves
                    // operations unchanged.
                    launchUseCaseAndHandleExceptions(
                        operationId = null,
                        failureHandlerBlock = { removeLocalFailureHandler(storageId) },
                        useCaseExecutionBlock = { removeStorageSubstate(nameState, storageId, null) }
                    )
                    return substate
                }
            }
        }
        is RemoveStorageFailure -> {
            // Only the operation is marked failed; the storage stays in every collection.
            return substate.copy(
                operations = substate.operations.completeOperation(
                    action.operationId,
                    OperationStatus.FAILURE,
                    MementoStrings.mementoUserStorageSubMachineStrings.failure
                )
            )
        }
        is RemoveStorageSuccess -> {
            // The account is dropped from the remote provider and the stored records hash is
            // replaced with the hash delivered with the action.
            val removedStorageId = action.removedStorageId
            val newStoragesHash = action.newHash
            val newLoadedFolders = substate.loadedFoldersMap - removedStorageId
            remoteStorageProvider.removeAccount(removedStorageId)
            remoteStorageProvider.updateCurrentRecordsHash(newStoragesHash)
            return substate.copy(
                availableStorageIds = substate.availableStorageIds - action.removedStorageId,
                individualStorageStates = substate.individualStorageStates - action.removedStorageId,
                loadedFoldersMap = newLoadedFolders,
                loadedFoldersActionMap = substate.loadedFoldersActionMap - removedStorageId,
                operations = action.operationId?.let {
                    substate.operations.completeOperation(
                        it,
                        OperationStatus.SUCCESS,
                        MementoStrings.mementoUserStorageSubMachineStrings.success
                    )
                } ?: substate.operations
            )
        }
        is UserRequestedRenameStorage -> {
            // The operation is created before the controller checks. Only the remote path returns
            // updatedOperations, and the throwing paths discard it.
            val (updatedOperations, operationId) = substate.operations
                .addOperation(RenamingRemoteStorageOperation(action.oldName))

            val localController = localStorageProvider.getStorageController(action.storageId)
            val remoteController = remoteStorageProvider.getStorageController(action.storageId)
            // An id present in both providers is rejected, since the rename target would be
            // ambiguous.
            if (localController != null && remoteController != null) {
                throw RuntimeException("Both remote and local with same id!")
            }
            when {
                localController != null -> {
                    // Local rename is synchronous. Only the name changes; the view settings stay.
                    localStorageProvider.rename(action.storageId, action.newName)
                    // The !! requires a per-storage state for this id.
                    val newState = substate.individualStorageStates[action.storageId]!!.copy(storageMementoName = action.newName)
                    return substate.copy(
                        individualStorageStates = substate.individualStorageStates + Pair(action.storageId, newState)
                    )
                }
                remoteController != null -> {
                    val storageId = action.storageId
                    val newName = action.newName
                    // Whether the id is currently listed is captured here and passed into
                    // RenameStorageBlock.
                    val containsKey = substate.availableStorageIds.contains(storageId)

                    // The handler receives the sub-machine together with the storage and operation
                    // ids.
                    launchUseCaseAndHandleExceptions(
                        operationId = operationId,
                        failureHandlerBlock = RenameStorageExceptionHandler(this, storageId, operationId),
                        useCaseExecutionBlock = RenameStorageBlock(containsKey, storageId, newName, operationId)
                    )

                    return substate.copy(
                        operations = updatedOperations,
                    )
                }
                else -> {
                    throw RuntimeException("Controller with id ${action.storageId} not found")
                }
            }
        }
        is RenameStorageSuccess -> {
            // The new name is applied in three places: the per-storage state, the remote
            // controller and the records hash. The operation is then completed as SUCCESS.
            val updatedState = substate.individualStorageStates[action.storageId]!!.copy(storageMementoName = action.newName)
            remoteStorageProvider.updateStorageControllerName(action.storageId, action.newName)
            remoteStorageProvider.updateCurrentRecordsHash(action.newHash)
            return substate.copy(
                individualStorageStates = (substate.individualStorageStates - action.storageId) + Pair(action.storageId, updatedState),
                operations = substate.operations.completeOperation(
                    action.operationId,
                    OperationStatus.SUCCESS,
                    MementoStrings.mementoUserStorageSubMachineStrings.success
                )
            )
        }
        is RenameStorageFailure -> {
            // The name stays unchanged and only the operation is marked failed.
            return substate.copy(
                operations = substate.operations.completeOperation(
                    action.operationId,
                    OperationStatus.FAILURE,
                    MementoStrings.mementoUserStorageSubMachineStrings.failure
                )
            )
        }
    }
}
