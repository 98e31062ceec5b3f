/*
 * Lets a FlowCollector of IdentityState receive SuperState values: each emitted SuperState is
 * narrowed to the entry stored under the given identifier and passed on.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SuperState
import kotlinx.coroutines.flow.FlowCollector

internal class IdentityStateFlowCollector<T>(
    private val collector: FlowCollector<IdentityState>,
    private val identifier: String
) : FlowCollector<SuperState> {
    override suspend fun emit(value: SuperState) {
        if (value.submachineStates.containsKey(identifier)) {
            val state = value.submachineStates.get(identifier) as IdentityState
            collector.emit(state)
        } else {
            // Because the exception is thrown from emit, one SuperState without the entry ends
            // collection of the whole flow instead of skipping that value.
            throw RuntimeException("$identifier state not found in super state.")
        }
    }
}
