/*
 * After a token refresh, refreshes that storage unless the retry action is a list-view folder
 * selection, then retries every action queued on the refresh.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.retryWaitingActions(action: ManageStorageAction) {
    val retryAction = (action as RequestOAuthTokenRefresh).retryAction

    if (retryAction !is UserSelectedFolderForListView) {
        superMachine.process(UserRefreshedSingleStorage(action.storageId))
    }

    val waitingOnRefresh = actionsWaitingOnRefresh[(action as RequestOAuthTokenRefresh).storageId]?.toList()
        ?: listOf()

    //Set empty list before retrying the waiting actions.
    actionsWaitingOnRefresh[action.storageId] = listOf()

    waitingOnRefresh.forEach {
        logger.debug("Retrying after refresh for ${action.storageId} action $it")
        // Each retry is launched separately, so one retry does not wait for another.
        launchInSubMachineScope {
            retryStorageAction(it)
        }
    }

}
