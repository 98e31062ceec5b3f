package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.AccountCommunicatorExceptions

/**
 * Runs a storage operation. A refused token asks for its refresh, with [action] queued to run again
 * once it is refreshed; an account the provider no longer knows is removed; any other failure goes
 * to [onFailure], which rethrows it unless the caller handles it.
 */
suspend fun <T> UserFileStorageSubMachine.handleTokenExceptions(
    action: StorageAction,
    operationId: UInt? = null,
    onFailure: suspend (Exception) -> Unit = { throw it },
    onSuccess: suspend (T) -> Unit = {},
    operation: suspend () -> T,
) {
    val result = try {
        operation()
    } catch (exception: AccountCommunicatorExceptions.InvalidToken) {
        superMachine.process(
            RequestOAuthTokenRefresh(exception.invalidToken.mementoStorageId, action, operationId)
        )
        return
    } catch (exception: AccountCommunicatorExceptions.RemoveAccountException) {
        processRemovedAccountToken(exception)
        return
    } catch (exception: Exception) {
        onFailure(exception)
        return
    }
    onSuccess(result)
}
