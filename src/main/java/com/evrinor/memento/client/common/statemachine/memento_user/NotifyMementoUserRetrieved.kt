/*
 * Forwards a retrieved memento user to the super machine as a MementoUserRetrieved event; invoke
 * returns once that process call returns.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.memento.common.model.MementoUser
import kotlinx.coroutines.CoroutineScope

internal class NotifyMementoUserRetrieved(private val subMachine: MementoUserSubMachine, private val mementoUser: MementoUser) {
    suspend operator fun invoke(scope: CoroutineScope) {
        subMachine.superMachine.process(MementoUserRetrieved(mementoUser))
    }
}
