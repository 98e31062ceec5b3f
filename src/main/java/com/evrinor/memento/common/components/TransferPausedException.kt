/*
 * Holds a flag for whether a network failure caused the pause.
 */
package com.evrinor.memento.common.components

class TransferPausedException(
    val networkFailureCausedPause: Boolean = false
): RuntimeException()
