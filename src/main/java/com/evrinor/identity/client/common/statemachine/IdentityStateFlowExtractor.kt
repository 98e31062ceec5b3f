/*
 * Maps a flow of SuperState to a flow of IdentityState. Nothing is collected until the returned
 * flow is collected, and each upstream value then passes through IdentityStateFlowCollector.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SuperState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object IdentityStateFlowExtractor : (Flow<SuperState>) -> Flow<IdentityState> {
    override fun invoke(p1: Flow<SuperState>): Flow<IdentityState> {
        val identifier = IdentityState::class.simpleName!!
        return flow {
            p1.collect(IdentityStateFlowCollector<IdentityState>(this, identifier))
        }
    }
}
