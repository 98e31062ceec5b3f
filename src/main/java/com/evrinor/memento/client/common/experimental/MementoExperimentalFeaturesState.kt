/*
 * Immutable flags for experimental features; change one through copy, not mutation.
 */
package com.evrinor.memento.client.common.experimental

data class MementoExperimentalFeaturesState(
    val showTopMiddleActionButtons: Boolean = false
)
