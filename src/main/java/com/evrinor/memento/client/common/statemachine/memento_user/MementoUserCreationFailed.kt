/*
 * Action reporting that the user creation for operationId failed, with a message.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

data class MementoUserCreationFailed(
    val operationId: UInt,
    val message: String
) : MementoUserAction()
