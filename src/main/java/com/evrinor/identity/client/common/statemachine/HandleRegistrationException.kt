/*
 * Reports a failed connector-code request to the super machine as ConnectorCodeRequestFailed,
 * carrying the operationId and the exception's message, which is passed on even if null. Fields
 * are checked in the order use-case, client, server. Any use-case error becomes EMAIL_PROBLEM
 * whatever its subtype, while client and server errors become SERVER_PROBLEM.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase

internal suspend fun IdentitySubMachine.handleRegistrationException(operationId: UInt, exception: UseCaseUnionException) {
    when {
        exception.useCaseException != null -> {
            // The cast needs a registration use-case error, and the value only supplies the
            // message.
            val useCaseException = exception.useCaseException as PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseException
            superMachine.process(ConnectorCodeRequestFailed(
                operationId = operationId,
                message = useCaseException.message,
                failure = RegisterOrSyncFailure.EMAIL_PROBLEM
            ))
        }
        exception.commonClientException != null -> {
            val commonClientException = exception.commonClientException!!
            superMachine.process(ConnectorCodeRequestFailed(
                operationId = operationId,
                message = commonClientException.message,
                failure = RegisterOrSyncFailure.SERVER_PROBLEM
            ))
        }
        exception.commonServerException != null -> {
            val commonServerException = exception.commonServerException!!
            superMachine.process(ConnectorCodeRequestFailed(
                operationId = operationId,
                message = commonServerException.message,
                failure = RegisterOrSyncFailure.SERVER_PROBLEM
            )) //Server problem
        }
        else -> {
            // Thrown when the union holds none of the three exceptions, so no failure event is
            // sent.
            throw RuntimeException("Unexpected!")
        }
    }
}
