package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.SuperState
import kotlinx.coroutines.flow.FlowCollector

// Maps each super state to the memento user sub state, failing if the sub state is missing
class MementoUserStateCollector<T>(private val downstream: FlowCollector<MementoUserState>, private val identifier: String): FlowCollector<SuperState> {
    override suspend fun emit(value: SuperState) {
        if (value.submachineStates.containsKey(identifier)) {
            // The cast throws if the entry under this identifier is not a MementoUserState.
            downstream.emit(value.submachineStates[identifier] as MementoUserState)
        } else {
            // A missing sub state ends the flow with an exception instead of skipping the value.
            throw RuntimeException("$identifier state not found in super state.")
        }
    }

}
