/*
 * Requests a connector code through the registration use case and, once it returns, reports the
 * code to the super machine tagged with operationId.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.identity.common.usecase.registration.PasswordlessConnectorCodeRequest

internal suspend fun IdentitySubMachine.requestConnectorCodeAndProcess(
    passwordlessConnectorCodeRequest: PasswordlessConnectorCodeRequest,
    operationId: UInt
) {
    val code = registrationUseCase.requestConnectorCode(passwordlessConnectorCodeRequest)
    superMachine.process(ConnectorCodeRequestSuccess(operationId, code))
}
