package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.memento.common.usecase.user.MementoUserCreationRequestWithPublicKey

internal suspend fun MementoUserSubMachine.handleMementoUserActionCreation(
    requestWithPublicKey: MementoUserCreationRequestWithPublicKey,
    operationId: UInt
) {
    val payload = mementoUserCrudUseCase.requestMementoUserCreation(requestWithPublicKey)!!
    // The pair's first element is the signing server public key; the second carries the
    // creation record.
    val action =
        MementoUserCreated(
            operationId = operationId,
            signingServerPublicKey = payload.first,
            mementoUserCreationRecord = payload.second.record
        )
    superMachine.process(action)
}
