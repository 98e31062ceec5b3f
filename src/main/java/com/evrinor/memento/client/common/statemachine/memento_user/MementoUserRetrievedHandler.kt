/*
 * Forwards a retrieved MementoUser to the super-machine, wrapped in a MementoUserRetrieved event.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.memento.common.model.MementoUser

suspend fun MementoUserSubMachine.mementoUserRetrieved(mementoUser: MementoUser) {
    superMachine.process(
        MementoUserRetrieved(mementoUser)
    )
}
