/*
 * Re-sends the retryAction carried by a RequestOAuthTokenRefresh to the super machine. Any other
 * action type, or a null retryAction, makes it throw.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.coroutines.CoroutineScope

internal class RetryOAuthTokenRefreshBlock(
    private val subMachine: UserFileStorageSubMachine,
    private val action: ManageStorageAction
) : BlockInSubMachineScope<CoroutineScope> {
    override suspend fun invoke(scope: CoroutineScope) {
        subMachine.superMachine.process((action as RequestOAuthTokenRefresh).retryAction!!)
    }

}
