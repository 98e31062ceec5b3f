/*
 * Looks up, by server id, a Kraft2Server that shares the provider's command and state type
 * parameters.
 */
package com.evrinor.common.consensus.kraft2

interface Kraft2CommunicatorProvider<StateMachineCommandType : Kraft2StateMachineCommand, StateMachineStateType : KRaft2StateMachineState> {
    fun getCommunicatorForId(id: KRaft2ServerId): Kraft2Server<StateMachineCommandType, StateMachineStateType>
}
