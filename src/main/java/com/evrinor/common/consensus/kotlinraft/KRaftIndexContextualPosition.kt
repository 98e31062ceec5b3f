package com.evrinor.common.consensus.kotlinraft

/**
 * Where a log index falls relative to the snapshot and the log; see
 * KRaftLogWithSnapshot.getIndexContextualPosition.
 */
enum class KRaftIndexContextualPosition {
    IN_SNAPSHOT,
    LAST_INDEX_IN_SNAPSHOT,
    IN_LOG,
    LAST_INDEX,
    AFTER_LAST_INDEX
}
