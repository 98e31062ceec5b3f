package com.evrinor.memento.client.common.statemachine.storage

/**
 * Pausing and paused are separate queries, so implementers report each state independently.
 */
interface PausableDuringTransfer {
    fun isTransferPausing(): Boolean

    fun isTransferPaused(): Boolean

    fun isUserInitiated(): Boolean
}
