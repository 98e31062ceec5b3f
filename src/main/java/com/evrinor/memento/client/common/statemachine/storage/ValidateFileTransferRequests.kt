package com.evrinor.memento.client.common.statemachine.storage

/**
 * Forwards each validation request to superMachine in list order, awaiting each process call.
 */
internal suspend fun UserFileStorageSubMachine.validateFileTransferRequests(requestFileTransferValidations: List<RequestFileTransferValidation>) {
    requestFileTransferValidations.forEach {
        superMachine.process(it)
    }
}
