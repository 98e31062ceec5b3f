/*
 * Turns a failed claim-code request into a ClaimCodeRequestFailed event for the super machine,
 * tagged with the same operationId so the outcome can be matched to its request. The union
 * exception is checked in a fixed order: use-case error first, then client, then server, so the
 * first non-null one decides the failure cause. Only the use-case branch tells causes apart, while
 * client and server errors both map to SERVER_PROBLEM.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase

internal suspend fun IdentitySubMachine.handleClaimCodeException(operationId: UInt, exception: UseCaseUnionException) {
    when {
        exception.useCaseException != null -> {
            // The use-case error is taken to be a passwordless registration error, and any other
            // type fails this cast with ClassCastException.
            val useCaseException = exception.useCaseException as PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseException
            // An expired code maps to CODE_EXPIRED and an invalid one to WRONG_LINK_CODE, while
            // every other registration error falls to SERVER_PROBLEM.
            when (useCaseException) {
                is PasswordlessRegistrationUseCase.ConnectorCodeExpired -> {
                    superMachine.process(ClaimCodeRequestFailed(
                        operationId = operationId,
                        message = useCaseException.message!!,
                        failureCause = RegisterOrSyncFailure.CODE_EXPIRED
                    ))
                }
                is PasswordlessRegistrationUseCase.InvalidConnectorCode -> {
                    superMachine.process(ClaimCodeRequestFailed(
                        operationId = operationId,
                        message = useCaseException.message!!,
                        failureCause = RegisterOrSyncFailure.WRONG_LINK_CODE
                    ))
                }
                else -> { //Generic
                    superMachine.process(ClaimCodeRequestFailed(
                        operationId = operationId,
                        message = useCaseException.message!!,
                        failureCause = RegisterOrSyncFailure.SERVER_PROBLEM
                    ))
                }

            }
        }
        exception.commonClientException != null -> {
            val commonClientException = exception.commonClientException!!
            superMachine.process(ClaimCodeRequestFailed(
                operationId = operationId,
                message = commonClientException.message!!,
                failureCause = RegisterOrSyncFailure.SERVER_PROBLEM
            ))
        }
        exception.commonServerException != null -> {
            val commonServerException = exception.commonServerException!!
            superMachine.process(ClaimCodeRequestFailed(
                operationId = operationId,
                message = commonServerException.message!!,
                failureCause = RegisterOrSyncFailure.SERVER_PROBLEM
            )) //Server problem
        }
        else -> {
            // Reached only when all three fields of the union are null, so an error is thrown and
            // no event is sent.
            throw RuntimeException("Unexpected!")
        }
    }
}
