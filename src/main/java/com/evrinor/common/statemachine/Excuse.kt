package com.evrinor.common.statemachine

import kotlinx.coroutines.Deferred

/**
 * Used as a way of communicating an excuse for a state transition.
 * @param message User understandable message
 * @param completed Deferred object completed when transition is done.
 */
data class Excuse(val message: String, val completed: Deferred<Unit>)
