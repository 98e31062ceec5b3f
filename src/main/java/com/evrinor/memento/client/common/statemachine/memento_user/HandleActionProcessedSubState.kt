/*
 * Brings the local memento user up to date after an action is processed. A stored general sync
 * state is saved with its hash and its memento user, and then sync completion is reported to the
 * super machine. When no sync state exists yet, the memento user is fetched by the action's user
 * id instead.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.common.statemachine.NewDeviceReadyToSync
import com.evrinor.memento.common.usecase.user.MementoUserSyncUseCase

internal suspend fun MementoUserSubMachine.handleActionProcessedSubState(action: Action, operationId: UInt) {
    val (generalSyncState, transmittableHash) =
        try {
            mementoUserSyncUseCase.getGeneralSyncState()
        } catch (exception: UseCaseUnionException) {
            when (val exceptionContent = exception.exception) {
                // Nothing synced yet, so fetch the memento user instead
                is MementoUserSyncUseCase.MementoUserNoSyncState -> {
                    logger.debug("No previous sync state")
                    logger.debug("Getting memento user")
                    // The fetch runs through the exception wrapper, so a failure reports
                    // SyncFailed for this operationId instead of throwing here; the block reads
                    // the user id by casting the action to NewDeviceReadyToSync.
                    launchUseCaseAndHandleExceptions(
                        useCaseExecutionBlock = {
                            val userId = (action as NewDeviceReadyToSync).device.userId
                            val mementoUser = mementoUserCrudUseCase.getMementoUser(userId)!!
                            logger.debug("Got memento user ${mementoUser.identityUserId}")
                            mementoUserManager.storeMementoUser(mementoUser)
                            launchInSubMachineScope {
                                syncComplete(operationId)
                            }
                            launchInSubMachineScope {
                                mementoUserRetrieved(mementoUser)
                            }
                        },
                        failureHandlerBlock = { superMachine.process(SyncFailed(operationId, false, true, it.exception)) },
                        operationId = operationId
                    )
                    // Returning here skips the stored-sync path below, because there is no sync
                    // state or hash to store.
                    return
                }

                else -> throw exceptionContent
            }
        }
    mementoSyncManager.updateStoredSync(generalSyncState, transmittableHash.hash)
    // The sync state must carry a memento user; if it is null, the !! throws after the sync state
    // has already been stored.
    mementoUserManager.storeMementoUser(generalSyncState.mementoUser!!)
    launchInSubMachineScope {
        superMachine.process(SyncComplete(operationId, generalSync = true))
    }
}
