/*
 * Pulls the identity sub-machine's state out of a SuperState, keyed by IdentityState's simple
 * class name, and throws a RuntimeException when that key is absent.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SuperState

object IdentityStateExtractor : (SuperState) -> IdentityState {
    override fun invoke(p1: SuperState): IdentityState {
        val identifier = IdentityState::class.simpleName!!
        return if (p1.submachineStates.containsKey(identifier)) {
            p1.submachineStates.get(identifier) as IdentityState
        } else {
            throw RuntimeException("$identifier state not found in super state.")
        }
    }
}
