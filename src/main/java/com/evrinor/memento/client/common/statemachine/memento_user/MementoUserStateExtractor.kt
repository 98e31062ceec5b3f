/*
 * Reads the memento user sub state from one super state, keyed by the simple class name of
 * MementoUserState, and throws RuntimeException when that key is absent.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.SuperState

object MementoUserStateExtractor: (SuperState) -> MementoUserState {
    override fun invoke(it: SuperState): MementoUserState {
        val identifier = MementoUserState::class.simpleName!!
        if (it.submachineStates.containsKey(identifier)) {
            return it.submachineStates[identifier] as MementoUserState
        } else {
            throw RuntimeException("$identifier state not found in super state.")
        }
    }
}
