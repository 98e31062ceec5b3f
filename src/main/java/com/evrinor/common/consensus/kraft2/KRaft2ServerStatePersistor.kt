/*
 * Saves and restores whole server states; restoreState may return null instead of a state.
 */
package com.evrinor.common.consensus.kraft2

interface KRaft2ServerStatePersistor<StateMachineStateType : KRaft2StateMachineState> {
    fun restoreState(): KRaft2ServerState<StateMachineStateType>?
    fun persistState(state: KRaft2ServerState<StateMachineStateType>)
}
