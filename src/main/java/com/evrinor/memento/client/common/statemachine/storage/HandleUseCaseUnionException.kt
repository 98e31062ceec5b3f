package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.UseCaseUnionException

/**
 * Returns without effect, and nothing is logged, rethrown or changed in state.
 */
suspend fun UserFileStorageSubMachine.handleUseCaseUnionException(exception: UseCaseUnionException) {
    // Use case errors are ignored here
}
