/*
 * Keeps a Raft-style replicated log as an in-memory list of entries plus an optional snapshot that
 * stands for the entries before them. Entries are found by the log index they carry, not by their
 * list position, and every such lookup is a linear scan. The last and previous index and term are
 * read from the list when it has entries and from the snapshot otherwise. The mutex is held only
 * inside exclusive, which runs a caller's block; the other members take no lock themselves.
 */
package com.evrinor.common.consensus.kotlinraft

import com.evrinor.utils.logging.LogLevel
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class KRaftLogWithSnapshot<LogEntryType: KRaftLogEntry, SnapshotType: KRaftStateMachineSnapshot> {
    companion object {
        /**
         * One logger is shared by all instances, and the companion init sets its level once to
         * WARN.
         */
        val logger = LoggerFactory.createLogger("KRaftLogWithSnapshot")

        init {
            logger.setLogLevel(LogLevel.WARN)
        }
    }

    val logAccessMutex = Mutex()

    /**
     * List positions start at 0 and differ from the Raft index that each entry carries once a
     * snapshot has replaced the earlier entries.
     */
    internal val log: MutableList<LogEntry<LogEntryType>> = mutableListOf()

    internal val snapshotRef: AtomicRef<Snapshot<SnapshotType>?> = atomic(null)

    /**
     * True only when there are no list entries and no snapshot.
     */
    fun isEmpty() = log.isEmpty() && snapshotRef.value == null

    internal val countOfNonSnapshottedElements: Int
        get() = log.size

    /**
     * arrayIndex is a position in the list, not a log index.
     */
    internal operator fun set(arrayIndex: Int, entry: LogEntry<LogEntryType>) {
        log[arrayIndex] = entry
    }

    internal operator fun get(arrayIndex: Int): LogEntry<LogEntryType> = log[arrayIndex]

    /**
     * log.last() throws NoSuchElementException on an empty list, even when a snapshot exists.
     */
    val lastEntry: LogEntry<LogEntryType>
        get() {
            return log.last()
        }

    val lastEntryOrNull: LogEntry<LogEntryType>?
        get() {
            return log.lastOrNull()
        }

    /**
     * Searches a copy of the list by the entry's index field and returns null for indexes held
     * only in the snapshot or not present at all.
     */
    fun getEntryWithLogIndexOrNull(logIndex: ULong): LogEntry<LogEntryType>? {
        val constLog = log.toList()
        return constLog.firstOrNull {
            it.index == logIndex
        }
    }

    /**
     * Example: with a snapshot through 10 and an empty list this gives 10; with entries 11..13 it
     * gives 13 and the snapshot is ignored; with neither it gives 0.
     */
    val lastIndexOrZero: ULong
        get() {
            val snapshot = snapshotRef.value
            return if (snapshot == null && log.isEmpty()) {
                0UL
            } else {
                if (snapshot != null && log.isEmpty()) {
                    snapshot.snapshotInformation.lastIncludedIndex
                } else  {
                    log.last().index
                }
            }
        }


    /**
     * Uses the same three cases as lastIndexOrZero but returns terms.
     */
    val lastTermOrZero: ULong
        get() {
            val snapshot = snapshotRef.value
            return if (snapshot == null && log.isEmpty()) {
                0UL
            } else {
                if (snapshot != null && log.isEmpty()) {
                    snapshot.snapshotInformation.lastIncludedTerm
                } else  {
                    log.last().term
                }
            }
        }

    /**
     * Example: with a snapshot through 10 and the single entry 11 this gives 10; with no snapshot
     * and one entry it gives 0; with entries 11..13 it looks up entry 12. When the list is empty
     * the snapshot's own last index is returned.
     */
    val previousIndexOrZero: ULong
        get() {
            val snapshot = snapshotRef.value
            return if (snapshot == null && log.isEmpty()) {
                0UL
            } else if (snapshot != null && log.isEmpty()) {
                snapshot.snapshotInformation.lastIncludedIndex
            } else if (snapshot != null && log.size == 1) {
                snapshot.snapshotInformation.lastIncludedIndex
            } else if (snapshot == null && log.size == 1) {
                0UL
            } else {
                getEntryWithLogIndexOrNull(lastIndexOrZero - 1UL).indexOrZero()
            }
        }

    /**
     * Mirrors previousIndexOrZero, taking terms from the snapshot or from the entry one index
     * before the last.
     */
    val previousTermOrZero: ULong
        get() {
            val snapshot = snapshotRef.value
            return if (snapshot == null && log.isEmpty()) {
                0UL
            } else if (snapshot != null && log.isEmpty()) {
                snapshot.snapshotInformation.lastIncludedTerm
            } else if (snapshot != null && log.size == 1) {
                snapshot.snapshotInformation.lastIncludedTerm
            } else if (snapshot == null && log.size == 1) {
                0UL
            } else {
                getEntryWithLogIndexOrNull(lastIndexOrZero - 1UL).termOrZero()
            }
        }


    /**
     * Requires a snapshot to be set; the !! throws NullPointerException when there is none.
     */
    val snapshotLastIndex: ULong
        get() = snapshotRef.value!!.snapshotInformation.lastIncludedIndex


    //Falls back to array index 0 when no entry carries the given log index
    internal fun <LogEntryType: KRaftLogEntry> List<LogEntry<LogEntryType>>.arrayIndexOfLogIndexOrZero(logIndex: ULong): Int {
        val arrayIndex = indexOfFirst { it.index == logIndex }
        return if (arrayIndex == -1) {
            0
        } else {
            arrayIndex
        }
    }


    /**
     * Returns a view backed by log, so later structural changes to log make it invalid. Example:
     * with entries 11..15, a call for 12..14 maps to positions 1 and 3 and gives subList(1, 4).
     */
    fun getSubList(fromIndex: ULong, toIndexInclusive: ULong): List<LogEntry<LogEntryType>> {
        val startArrayIndex = log.arrayIndexOfLogIndexOrZero(fromIndex)
        val endArrayIndex = log.arrayIndexOfLogIndexOrZero(toIndexInclusive)
        logger.debug("List size ${log.size} Sublist S: ${startArrayIndex} E: ${endArrayIndex+1}")
        return log.subList(startArrayIndex, endArrayIndex+1)
    }

    /**
     * Same range as getSubList, but slice copies the entries into a new list that does not change
     * when log changes.
     */
    fun getSlice(fromIndex: ULong, toIndexInclusive: ULong): List<LogEntry<LogEntryType>> {
        val startArrayIndex = log.arrayIndexOfLogIndexOrZero(fromIndex)
        val endArrayIndex = log.arrayIndexOfLogIndexOrZero(toIndexInclusive)
        logger.debug("List size ${log.size} SLICE S: ${startArrayIndex} E: ${endArrayIndex}")
        return log.slice(startArrayIndex..endArrayIndex)
    }

    /**
     * Example: with a snapshot through 10 and entries 11..13, index 5 is IN_SNAPSHOT, 10 is
     * LAST_INDEX_IN_SNAPSHOT, 12 is IN_LOG, 13 is LAST_INDEX and 14 is AFTER_LAST_INDEX.
     */
    fun getIndexContextualPosition(entryIndex: ULong): KRaftIndexContextualPosition {
        val snapshot = snapshotRef.value
        val result = when {
            snapshot == null && log.isEmpty() -> {
                // With no snapshot and no entries, index 0 counts as the last index and every
                // higher index lies after it.
                if(entryIndex == 0UL) {
                    KRaftIndexContextualPosition.LAST_INDEX
                } else KRaftIndexContextualPosition.AFTER_LAST_INDEX
            }
            snapshot == null && log.isNotEmpty() -> {
                val lastIndex = log.last().index
                when {
                    entryIndex < lastIndex -> {
                        KRaftIndexContextualPosition.IN_LOG
                    }
                    entryIndex == lastIndex -> {
                        KRaftIndexContextualPosition.LAST_INDEX
                    }
                    else -> {
                        KRaftIndexContextualPosition.AFTER_LAST_INDEX
                    }
                }
            }
            snapshot != null && log.isEmpty() -> {
                when {
                    entryIndex < snapshot.snapshotInformation.lastIncludedIndex  -> {
                        KRaftIndexContextualPosition.IN_SNAPSHOT
                    }
                    entryIndex == snapshot.snapshotInformation.lastIncludedIndex -> {
                        KRaftIndexContextualPosition.LAST_INDEX_IN_SNAPSHOT
                    }
                    else -> {
                        KRaftIndexContextualPosition.AFTER_LAST_INDEX
                    }
                }
            }
            snapshot != null && log.isNotEmpty() -> {
                val lastLogIndex = log.last().index
                val lastSnapshotIndex = snapshot.snapshotInformation.lastIncludedIndex
                when {
                    entryIndex < lastSnapshotIndex -> {
                        KRaftIndexContextualPosition.IN_SNAPSHOT
                    }
                    entryIndex == lastSnapshotIndex -> {
                        KRaftIndexContextualPosition.LAST_INDEX_IN_SNAPSHOT
                    }
                    entryIndex > lastSnapshotIndex && entryIndex < lastLogIndex -> {
                        KRaftIndexContextualPosition.IN_LOG
                    }
                    entryIndex == lastLogIndex -> {
                        KRaftIndexContextualPosition.LAST_INDEX
                    }
                    else -> {
                        KRaftIndexContextualPosition.AFTER_LAST_INDEX
                    }
                }
            }
            else -> {
                // The four cases above cover every combination of snapshot present or absent and
                // list empty or not.
                throw RuntimeException("unreachable")
            }
        }
        logger.debug("Snapshot: ${snapshot?.snapshotInformation?.lastIncludedIndex}  Last log index ${lastIndexOrZero.toString()} Requested ${entryIndex.toString()} Result ${result}")
        return result
    }

    val snapshotOrNull: Snapshot<SnapshotType>?
        get() {
            return snapshotRef.value
        }

    /**
     * Appends the entries in the order given, without checking their indexes.
     */
    fun addToLog(entries: List<LogEntry<LogEntryType>>) {
        log.addAll(entries)
    }

    /**
     * Clearing the subList view removes that tail from log itself.
     */
    fun deleteAllEntriesStartingFromIndexToEnd(startIndex: ULong) {
        logger.debug("Deleting from index ${startIndex.toString()} till end")
        val firstToDelete = log.indexOfFirst { it.index == startIndex }
        logger.debug("Delete array index $firstToDelete till end")
        val sublist = log.subList(firstToDelete, log.size)
        logger.debug("To delete ${sublist.size}")
        sublist.clear()
    }

    fun deleteAllEntries() {
        log.clear()
    }

    /**
     * Removes the prefix up to and including endIndex. Example: with entries 11..15, endIndex 13
     * clears positions 0..2 and leaves 14 and 15.
     */
    fun deleteAllEntriesIncludingIndex(endIndex: ULong) {
        val endIndexToDelete = log.indexOfFirst { it.index == endIndex }
        log.subList(0, endIndexToDelete + 1).clear()
    }

    fun debugLogToString(): String {
        val currentLog = log.toList()
        return currentLog.joinToString {
            "${it.index}"
        }
    }

    fun debugLogToStringWithContent(): String {
        val currentLog = log.toList()
        return currentLog.joinToString {
            "[${it.term},${it.index}] = ${it.entry}"
        }
    }

    /**
     * Both bounds are log indexes, and the removed range includes the entries at both of them.
     */
    fun deleteEntries(startIndex: ULong, endIndexInclusive: ULong) {
        val indexToDelete = log.indexOfFirst { it.index == startIndex }
        val endIndexToDelete = log.indexOfFirst { it.index == endIndexInclusive }
        log.subList(indexToDelete, endIndexToDelete + 1).clear()
    }

    /**
     * kotlinx Mutex is not reentrant, so calling exclusive again from inside the lambda on the
     * same log suspends forever.
     */
    suspend fun <ReturnType> exclusive(lambda: suspend (KRaftLogWithSnapshot<LogEntryType, SnapshotType>) -> ReturnType) : ReturnType {
        return logAccessMutex.withLock{
            lambda(this)
        }
    }

    /**
     * Replaces the current snapshot and leaves the list entries unchanged.
     */
    fun updateSnapshot(snapshot: Snapshot<SnapshotType>) {
        snapshotRef.value = snapshot
    }
}
