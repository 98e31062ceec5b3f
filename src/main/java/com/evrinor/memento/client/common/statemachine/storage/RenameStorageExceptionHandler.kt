/*
 * Maps a failed rename to an outcome. Expected failures become a RenameStorageFailure event for
 * the super machine, tagged with the storage id and operation id, and other failures are rethrown.
 * The union exception's fields are checked in a fixed order: the use-case exception first, then
 * the common client exception, then the common server exception. Only the first non-null branch
 * acts.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.memento.common.usecase.remote_storage.ManageRemoteStorageCredentialsUseCaseException
import com.evrinor.memento.common.usecase.remote_storage.StorageDoesntExist
import com.evrinor.memento.common.usecase.remote_storage.UnathorizedUserId
import com.evrinor.memento.common.usecase.remote_storage.UserDoesntExist

internal class RenameStorageExceptionHandler(
    private val subMachine: UserFileStorageSubMachine,
    private val storageId: String,
    private val operationId: UInt
) : ExceptionHandlerBlock<UseCaseUnionException> {

    override suspend fun invoke(exception: UseCaseUnionException) {
        when {
            exception.useCaseException != null -> {
                // The cast requires any use-case exception reaching here to be a
                // ManageRemoteStorageCredentialsUseCaseException. Any other type throws
                // ClassCastException before a branch is chosen.
                when(val e = exception.useCaseException as ManageRemoteStorageCredentialsUseCaseException) {
                    is StorageDoesntExist, is UserDoesntExist ->  {
                        subMachine.superMachine.process(
                            RenameStorageFailure(
                                storageKey = storageId,
                                operationId = operationId
                            )
                        )
                    }
                    is UnathorizedUserId -> {
                        e.printStackTrace()
                        throw e
                    }
                    else -> {
                        throw e
                    }
                }
            }
            exception.commonClientException != null -> {
                subMachine.superMachine.process(RenameStorageFailure(storageKey = storageId, operationId = operationId))
            }
            exception.commonServerException != null -> {
                subMachine.superMachine.process(RenameStorageFailure(storageKey = storageId, operationId = operationId))
            }
            else -> {
                // Reached only when all three fields of the union exception are null.
                throw RuntimeException("Unexpected!")
            }
        }
    }

}
