package com.evrinor.common.statemachine

/**
 * How often an [Action] must be processed, checked by [Action.markAsProcessed] and
 * [Action.processingCompleted].
 */
enum class ActionProcessingRequirements {
    NO_REQUIREMENTS,
    AT_LEAST_ONCE,
    EXACTLY_ONCE
}
