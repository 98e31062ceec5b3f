/*
 * Forwards the IdentityState stored under the identifier for each SuperState. It does not check
 * for the key, so a missing entry makes the cast to IdentityState throw.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SuperState
import kotlinx.coroutines.flow.FlowCollector

internal class IdentityStateMachineCollector<T>(
    private val collector: FlowCollector<IdentityState>,
    private val identifier: String
) : FlowCollector<SuperState> {
    override suspend fun emit(value: SuperState) {
            val state = value.submachineStates.get(identifier) as IdentityState
            collector.emit(state)

    }
}
