/*
 * Replicated state machine: applyEntry applies one command per call, while getCurrentState and
 * setState read or replace the whole state.
 */
package com.evrinor.common.consensus.kraft2

interface KRaft2StateMachine<StateMachineCommandType : Kraft2StateMachineCommand, StateMachineStateType : KRaft2StateMachineState> {
    suspend fun applyEntry(entry: StateMachineCommandType)
    suspend fun getCurrentState(): StateMachineStateType
    suspend fun setState(state: StateMachineStateType)
}
