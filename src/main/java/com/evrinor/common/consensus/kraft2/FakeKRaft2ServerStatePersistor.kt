/*
 * Holds server state in memory only: persistState keeps the given object and restoreState hands
 * back that same reference.
 */
package com.evrinor.common.consensus.kraft2

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory

class FakeKRaft2ServerStatePersistor<StateMachineStateType : KRaft2StateMachineState> :
    KRaft2ServerStatePersistor<StateMachineStateType> {
    val logger: Logger = LoggerFactory.createLogger("FakeKRaft2ServerStatePersistor")
    /**
     * Null until persistState is first called, so restoreState returns null before then.
     */
    var persistedState: KRaft2ServerState<StateMachineStateType>? = null

    override fun persistState(state: KRaft2ServerState<StateMachineStateType>) {
        persistedState = state
    }

    override fun restoreState(): KRaft2ServerState<StateMachineStateType>? {
        return persistedState

    }
}
