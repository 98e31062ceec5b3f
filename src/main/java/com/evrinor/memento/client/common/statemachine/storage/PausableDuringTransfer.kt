/*
 * Declares read-only pausing, paused and user-initiated transfer flags, which implementers must
 * supply.
 */
package com.evrinor.memento.client.common.statemachine.storage

interface PausableDuringTransfer {
    val isTransferPausing: Boolean

    val isTransferPaused: Boolean

    val isUserInitiated: Boolean
}
