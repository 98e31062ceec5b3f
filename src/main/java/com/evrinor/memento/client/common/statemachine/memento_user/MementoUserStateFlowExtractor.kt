/*
 * Maps a flow of super states to memento user sub states; each collection of the result collects
 * the source through MementoUserStateCollector.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.SuperState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object MementoUserStateFlowExtractor: (Flow<SuperState>) -> Flow<MementoUserState> {
    override fun invoke(it: Flow<SuperState>): Flow<MementoUserState> {
        val identifier = MementoUserState::class.simpleName!!
        return flow {
            // A missing key makes the collector throw, ending the flow.
            it.collect(MementoUserStateCollector<MementoUserState>(this, identifier))
        }
    }
}
