/*
 * Sends each super state's entry under the identifier, cast to MementoUserState, downstream;
 * unlike MementoUserStateCollector it checks no key first.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.SuperState
import kotlinx.coroutines.flow.FlowCollector

class MementoUserStateMachineCollector <T>(private val downstream: FlowCollector<MementoUserState>, private val identifier: String): FlowCollector<SuperState> {
    override suspend fun emit(value: SuperState) {
        downstream.emit(value.submachineStates[identifier] as MementoUserState)
    }
}
