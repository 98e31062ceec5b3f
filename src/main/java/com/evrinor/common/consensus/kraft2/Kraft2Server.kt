/*
 * Declares one consensus server, generic over the command type it replicates and the state type
 * its state machine holds, which installSnapshot requests also carry. Entry appends, votes,
 * prevotes and snapshot installs each take a request and suspend until a typed response is ready.
 * serverStatus is the only non-suspending call.
 */
package com.evrinor.common.consensus.kraft2

interface Kraft2Server <StateMachineCommandType : Kraft2StateMachineCommand, StateMachineStateType : KRaft2StateMachineState> {
    val serverId: KRaft2ServerId
    suspend fun appendEntryRequest(request: Kraft2AppendEntryRequest): KRaft2AppendEntryResponse

    suspend fun voteRequest(voteRequest: Kraft2VoteRequest): Kraft2VoteResponse
    /**
     * Prevote returns the same response type as a vote, so callers can handle both replies alike.
     */
    suspend fun prevoteRequest(voteRequest: Kraft2PreVoteRequest): Kraft2VoteResponse

    suspend fun installSnapshot(request: Kraft2InstallSnapshotRequest<StateMachineStateType>): Kraft2InstallSnapshotResponse

    suspend fun updateConsensus(newConsensusConfiguration: Kraft2ConsensusConfiguration)

    suspend fun replicate(command: StateMachineCommandType)

    suspend fun getStateMachineStateRelaxed(): StateMachineStateType
    suspend fun getStateMachineStateStrict(): StateMachineStateType
    suspend fun getCommittedIndex(): Kraft2CommitIndexResponse

    fun serverStatus(): Kraft2ServerStatus

    suspend fun start()

    suspend fun stop()
}
