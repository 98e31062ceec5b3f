/*
 * Checks that the guard persists the server state once after an access that changes it and not
 * after a read. It also checks that a new guard restores the persisted term, vote and log.
 */
package com.evrinor.common.consensus.kraft2

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class Kraft2ServerStateGuardTest {
    private object NoState : KRaft2StateMachineState

    /** Keeps a copy of every state it is given, so each persisting is seen. */
    private class RecordingPersistor : KRaft2ServerStatePersistor<NoState> {
        val saved = mutableListOf<KRaft2ServerState<NoState>>()
        override fun restoreState() = saved.lastOrNull()
        override fun persistState(state: KRaft2ServerState<NoState>) {
            // copy keeps the same log map, so the log is copied as well; otherwise a later change
            // would show in earlier records.
            saved += state.copy(log = state.log.toMutableMap())
        }
    }

    @Test
    fun everyChangeIsPersistedOnceAndRestored() = runBlocking {
        val persistor = RecordingPersistor()
        val server = KRaft2ServerId(1u)
        val guard = Kraft2ServerStateGuard(Kraft2ConsensusConfiguration(setOf(server)), persistor)

        guard.accessState { holder, _ -> holder.serverState.currentTerm.value }
        assertEquals(0, persistor.saved.size)
        guard.accessState { holder, key ->
            holder.serverState.currentTerm = TermId(2u)
            // A nested access with the key runs under the same lock; the outer one persists.
            guard.accessState(key) { nested, _ -> nested.serverState.votedFor = server }
        }
        // Term and vote were both changed in one outer access, which gives one record.
        assertEquals(listOf(TermId(2u) to server), persistor.saved.map { it.currentTerm to it.votedFor })
        guard.accessState { holder, _ ->
            holder.serverState.log[LogIndex(1u)] = Kraft2LogEntry(TermId(2u), Kraft2InternalLogType.LeaderNoOp(server))
        }
        assertEquals(setOf(LogIndex(1u)), persistor.saved.last().log.keys)
        // Handing the log itself out of an access is refused with a RuntimeException.
        assertFailsWith<RuntimeException> { guard.accessState { holder, _ -> holder.serverState.log } }

        // The configuration given here is empty; the server set comes back from the persisted
        // state.
        val restored = Kraft2ServerStateGuard(Kraft2ConsensusConfiguration(setOf()), persistor).captureState()
        assertEquals(Triple(TermId(2u), server, LogIndex(1u)), Triple(restored.currentTerm, restored.votedFor, restored.lastLogEntryIndex()))
        assertEquals(setOf(server), restored.consensusConfiguration.serverIds)
    }
}
