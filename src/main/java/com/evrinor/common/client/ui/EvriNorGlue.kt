/*
 * Connects a Portal's state machine to a single UI listener, with subclasses converting each STATE
 * into a VIEW_STATE. stick stores the listener, subscribes to portal state changes and then pushes
 * the current state at once. dissolve clears the listener and stops that observation. The listener
 * and tracker are shared mutable fields, so stick and dissolve are meant to be called as a pair.
 */
package com.evrinor.common.client.ui

import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.State
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.threads.ObservationTracker
import com.evrinor.utils.threads.Portal
import com.evrinor.utils.threads.PortalTransportable
import com.evrinor.utils.threads.currentThreadName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

abstract class EvriNorGlue<VIEW_STATE: EvriNorViewState, STATE> (
    val portal: Portal<Action, STATE>
) where STATE: PortalTransportable<STATE>, STATE: State {
    /**
     * The logger is named after the runtime subclass, and simpleName!! throws for a subclass
     * without a simple name, such as an anonymous one.
     */
    val logger: Logger by lazy {
        LoggerFactory.createLogger(this::class.simpleName!!)
    }

    var debugSticking = false
        private set

    var viewStateListener: ((VIEW_STATE) -> Unit)? = null

    val scope: CoroutineScope = MainScope()

    var observationTracker: ObservationTracker? = null

    fun stick(listener: (VIEW_STATE) -> Unit) {
        logger.debug("Sticking on ${currentThreadName()}")
        // When debugSticking is true, a second stick while a listener is attached returns early
        // and keeps the first listener. Otherwise the new listener replaces the old one.
        if (debugSticking) {
            if (viewStateListener == null) {
                viewStateListener = listener
            } else {
                logger.debug("Already stuck but another stick requested! Returning!")
                return
            }
        } else {
            viewStateListener = listener
        }
        // The callback reads viewStateListener on each change, so after dissolve sets it to null,
        // later notifications reach no one.
        observationTracker = portal.observeStateChanges { state ->
            logger.debug("Glue processing viewState ${stateToViewState(state)}")
            viewStateListener?.invoke(stateToViewState(state))
        }
        // This push runs after subscribing, so the listener gets an initial value without waiting
        // for a change.
        val currentState = currentState()
        logger.debug("Current statemachine received by glue: ${currentState}")
        viewStateListener?.invoke(currentState)
    }

    open fun dissolve() {
        // This check makes repeated dissolve calls do nothing once the listener is cleared.
        if (viewStateListener != null) {
            val simpleName = this::class.simpleName!!
            logger.debug("Dissolving ${simpleName}")
            viewStateListener = null
            observationTracker?.stopObserving()
        }
    }

    abstract fun stateToViewState(state: STATE): VIEW_STATE

    fun currentState(): VIEW_STATE {
        // The cast to STATE is unchecked and assumes the portal's current state has this glue's
        // STATE type.
        return stateToViewState(portal.currentState() as STATE)
    }
}
