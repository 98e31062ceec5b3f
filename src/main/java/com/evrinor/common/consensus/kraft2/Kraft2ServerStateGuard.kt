/*
 * Serializes all access to a consensus server's term, vote, log, configuration and volatile state
 * behind one coroutine mutex, loading persisted state at construction. accessState runs a block
 * under the lock and hands it a fresh key, so nested calls that pass that key back run directly
 * without locking again. After an outer block, the state is compared with a copy taken before it
 * and persisted if it changed. captureState follows the same re-entry rule to return copies, and
 * results that expose the guarded state, its log or the holder are rejected.
 */
package com.evrinor.common.consensus.kraft2

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Kraft2ServerStateGuard<StateMachineStateType : KRaft2StateMachineState>(
    initialConsensusConfiguration: Kraft2ConsensusConfiguration,
    val statePersistor: KRaft2ServerStatePersistor<StateMachineStateType>
) {
    /**
     * Held for each outer accessState block and each unkeyed captureState; isLocked is read
     * without holding it to choose the re-entry path.
     */
    val accessMutex = Mutex()

    // Key handed to the block holding the lock; a caller passing it back re-enters without locking again
    var currentKey by atomic<Any?>(null)
    /**
     * Filled only when debugLock is on and a reason is given; it lists what current holders are
     * doing.
     */
    var currentReasonList = mutableListOf<String>()

    /**
     * Term 0, no vote, empty log and the supplied configuration; restore overwrites these if saved
     * state exists.
     */
    private val guardedState = StateHolder<StateMachineStateType>(
        serverState = KRaft2ServerState<StateMachineStateType>(
            currentTerm = TermId(0u),
            votedFor = null,
            log = mutableMapOf(),
            consensusConfiguration = initialConsensusConfiguration,
        ),
        volatileState = Kraft2ServerVolatileState(),
    )

    init {
        // Runs before any access, so the first accessState already sees the persisted term, vote
        // and log.
        restore()
    }

    /**
     * Not locked. The log map is cleared and refilled in place, and volatile state is left as it
     * is; a null restore keeps the current values.
     */
    fun restore() {
        val restoredState = statePersistor.restoreState()
        if (restoredState != null) {
            guardedState.serverState.log.clear()
            guardedState.serverState.log.putAll(restoredState.log)
            guardedState.serverState.run {
                consensusConfiguration = restoredState.consensusConfiguration
                currentTerm = restoredState.currentTerm
                votedFor = restoredState.votedFor
                snapshot = restoredState.snapshot
            }
        }
    }


    suspend fun captureState(suppliedKey: Any? = null): KRaft2ServerStateCapture<StateMachineStateType> {
        // A keyed call made while the lock is held must carry the current holder's key; an unkeyed
        // call skips this check and waits on the mutex.
        if (accessMutex.isLocked && suppliedKey != null && currentKey != null && suppliedKey !== currentKey) {
            throw RuntimeException("Invalid state key!")
        }
        // Keyed re-entry reads without locking, because Mutex is not reentrant and locking again
        // from inside the holder would suspend forever.
        return if (accessMutex.isLocked && suppliedKey != null) {
            KRaft2ServerStateCapture.fromKRaft2ServerState(guardedState.serverState)
        } else {
            accessMutex.withLock {
                KRaft2ServerStateCapture.fromKRaft2ServerState(guardedState.serverState)
            }
        }
    }

    /**
     * Reads volatile fields without the lock: not started gives STOPPED, started with a leader
     * gives RUNNING, otherwise OUT_OF_CONSENSUS.
     */
    fun unreliableServerState(): Kraft2ServerStatus {
        return if (!guardedState.volatileState.started) {
            Kraft2ServerStatus.STOPPED
        } else {
            val leaderElectedAndPresent = guardedState.volatileState.leaderId != null
            if (leaderElectedAndPresent) {
                Kraft2ServerStatus.RUNNING
            } else {
                Kraft2ServerStatus.OUT_OF_CONSENSUS
            }
        }
    }

    internal fun isStateAccessible(): Boolean {
        return accessMutex.isLocked
    }

    suspend fun <T> accessState(
        suppliedKey: Any? = null,
        reason: String? = null,
        block: suspend (StateHolder<StateMachineStateType>, Any?) -> T
    ): T {
        // Copies the reason list before joining it, because holders add and remove entries
        // concurrently.
        if (accessMutex.isLocked && Kraft2DebugUtil.debugLock && suppliedKey == null) {
            val reasonList = currentReasonList.toMutableList()
            logger.debug(
                "Trying $reason, but Waiting on lock because ${reasonList.joinToString("|")}"
            )
        }
        if (accessMutex.isLocked && suppliedKey != null && currentKey != null && suppliedKey !== currentKey) {
            throw RuntimeException("Invalid state key!")
        }
        // Nested path: no snapshot is taken and nothing is persisted here; the outer block's
        // finally persists any change.
        return if (accessMutex.isLocked && suppliedKey != null) {
            val result = block(guardedState, suppliedKey)
            // The server state is matched by equality, and the log and holder by identity.
            if (result == guardedState.serverState) {
                throw RuntimeException("Extracting state from guard is not allowed")
            } else if (result === guardedState.serverState.log) {
                throw RuntimeException("Extracting log from guard is not allowed, make a immutable copy")
            } else if (result === guardedState) {
                throw RuntimeException("Extracting state from guard is not allowed")
            }
            result
        } else {
            if (Kraft2DebugUtil.debugEveryLockUnlock) {
                logger.debug("Locking $reason")
            }
            accessMutex.withLock {
                if (Kraft2DebugUtil.debugEveryLockUnlock) {
                    logger.debug("Locked $reason")
                }

                if (Kraft2DebugUtil.debugLock && reason != null) {
                    currentReasonList.add(reason)
                }
                // A new object for each outer call, so a key from an earlier call never matches.
                val key = Any()
                currentKey = key
                // The log is copied so changes made by the block show up in the comparison instead
                // of both sides sharing one map.
                val stateBefore = guardedState.serverState.let { it.copy(log = it.log.toMutableMap()) }
                val result = try {
                    block(guardedState, key)
                } finally {
                    val stateAfter = guardedState.serverState
                    if (stateBefore != stateAfter) {
                        statePersistor.persistState(stateAfter)
                    }
                }
                currentKey = null
                if (Kraft2DebugUtil.debugLock && reason != null) {
                    currentReasonList.remove(reason)
                }
                if (result == guardedState.serverState) {
                    throw RuntimeException("Extracting state from guard is not allowed")
                } else if (result === guardedState.serverState.log) {
                    throw RuntimeException("Extracting log from guard is not allowed, make a immutable copy")
                } else if (result === guardedState) {
                    throw RuntimeException("Extracting state from guard is not allowed")
                }
                if (Kraft2DebugUtil.debugEveryLockUnlock) {
                    logger.debug("Unlocking $reason")
                }
                result
            }
        }
    }

    data class StateHolder<StateMachineStateType : KRaft2StateMachineState>(
        val serverState: KRaft2ServerState<StateMachineStateType>,
        val volatileState: Kraft2ServerVolatileState
    ) {
        val capturedState: KRaft2ServerStateCapture<StateMachineStateType>
            get() {
                return KRaft2ServerStateCapture.fromKRaft2ServerState(serverState)
            }
    }


    companion object {
        val logger: Logger = LoggerFactory.createLogger("Kraft2ServerStateGuard")
    }
}
