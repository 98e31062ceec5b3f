package com.evrinor.common.statemachine

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import kotlin.random.Random

/**
 *
 * Actions are all the different types of messages that can drive the flow of the [StateMachine].
 *
 */
abstract class Action {
    /**
     * Created on first use and named after the concrete subclass, so every action type logs under
     * its own name.
     */
    val logger: Logger by lazy {
        LoggerFactory.createLogger(this::class.simpleName!!)
    }

    /**
     * All actions have a random id field.
     */
    val id: Long = Random.nextLong()

    /**
     * Whether the action was processed. See [markAsProcessed]
     */
    internal var processed = false

    /**
     * Subclasses override this; with the default, neither markAsProcessed nor processingCompleted
     * ever throws.
     */
    open val requirements = ActionProcessingRequirements.NO_REQUIREMENTS

    /**
     * Marks the action as processed. Throws if it was already processed and [requirements] is
     * [ActionProcessingRequirements.EXACTLY_ONCE].
     */
    open fun markAsProcessed() {
        // A repeat call throws only under EXACTLY_ONCE; otherwise it just leaves processed true.
        if (processed && requirements == ActionProcessingRequirements.EXACTLY_ONCE) {
            throw RuntimeException("Action processed multiple times, required exactly once")
        } else {
            processed = true
        }
    }

    /**
     * Throws if the action was not processed and [requirements] is [ActionProcessingRequirements.AT_LEAST_ONCE].
     */
    fun processingCompleted() {
        // Only AT_LEAST_ONCE is checked here, so an unprocessed EXACTLY_ONCE action passes.
        if (!processed && requirements == ActionProcessingRequirements.AT_LEAST_ONCE) {
            throw RuntimeException("Action was not processed, but at least once was required")
        }
    }

}
