/*
 * Turns a StateMachine into a flow of its IdentityState values. The key is checked only once,
 * against currentState(), when invoke runs. The returned flow is cold: it collects the
 * stateChangeFlow() obtained at invoke time through IdentityStateMachineCollector, which does not
 * check the key again.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.StateMachine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object IdentityStateMachineExtractor : (StateMachine) -> Flow<IdentityState> {
    override fun invoke(p1: StateMachine): Flow<IdentityState> {
        val identifier = IdentityState::class.simpleName!!
        return if (p1.currentState().submachineStates.containsKey(identifier)) {
            val stateChangeFlow = p1.stateChangeFlow()
            flow {
                stateChangeFlow.collect(IdentityStateMachineCollector<IdentityState>(this, identifier))
            }
        } else {
            // This throws when invoke is called, before any flow exists, not later during
            // collection.
            throw RuntimeException("$identifier state not found in super state.")
        }
    }
}
