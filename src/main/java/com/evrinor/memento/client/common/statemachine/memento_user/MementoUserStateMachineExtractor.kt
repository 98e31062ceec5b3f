/*
 * Turns a state machine into a flow of memento user sub states, read from its state changes under
 * the simple class name of MementoUserState.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.StateMachine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Checks once that the sub state exists, then follows the machine's state changes
object MementoUserStateMachineExtractor: (StateMachine) -> Flow<MementoUserState> {
    override fun invoke(it: StateMachine): Flow<MementoUserState> {
        val key = MementoUserState::class.simpleName!!
        // The check runs when invoke is called, before any collection, so a missing key throws to
        // the caller instead of failing the flow.
        if (it.currentState().submachineStates.containsKey(key)) {
            val stateChangeFlow = it.stateChangeFlow()
            return flow {
                stateChangeFlow.collect(MementoUserStateMachineCollector<MementoUserState>(this, key))
            }
        } else {
            throw RuntimeException("$key state not found in super state.")
        }
    }
}
