/*
 * Connects coroutine code on the caller's dispatcher with a RelayStation that lives on its own
 * SingleThreadRunner thread. create builds the station on that thread and wraps it in an
 * AcrossThreadReference. initialize then registers a callback that hops back to the caller's
 * dispatcher, and it fetches the first state. Requests go out through send; replies come back
 * through receive, which updates lastState, calls the listeners and emits to the flow. lastState
 * is lateinit, so currentState and stateFlow rely on initialize having finished, which create
 * ensures before returning.
 */
package com.evrinor.utils.threads

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

class Portal<IN, OUT: PortalTransportable<OUT>> private constructor(
    private val name: String,
    private val threadOnTheOtherSide: SingleThreadRunner,
    private val otherSideReceiverStationReference: AcrossThreadReference<RelayStation<IN, OUT>>) {

    companion object {
        suspend fun <IN, OUT: PortalTransportable<OUT>> create(
            portalName: String,
            specificDispatcher: CoroutineDispatcher? = null,
            otherSideCreator: (CoroutineDispatcher) -> RelayStation<in IN, out OUT>
        ): Portal<IN, OUT> {
            val logger = LoggerFactory.createLogger("PortalCreator-" + portalName)
            logger.debug("Creating this side on ${currentThreadName()}")
            val threadOnTheOtherSide = SingleThreadRunner(portalName)
            // With no explicit dispatcher, the caller's interceptor is cast to
            // CoroutineDispatcher, so a context without one fails here.
            val thisSideCoroutineDispatcher = specificDispatcher
                ?: coroutineContext[ContinuationInterceptor] as CoroutineDispatcher
            // The station is built on the other thread and is reached afterwards only through the
            // returned reference.
            val otherSideReceiverStationReference = threadOnTheOtherSide.run {
                logger.debug("Creating other side on ${currentThreadName()}")
                val otherSideReceiverStation = otherSideCreator(threadOnTheOtherSide.dispatcher)
                AcrossThreadReference(otherSideReceiverStation)
            }

            logger.debug("Other side receiver created ${currentThreadName()}")
            val portal = Portal<IN, OUT>(portalName, threadOnTheOtherSide, otherSideReceiverStationReference)
            portal.initialize(thisSideCoroutineDispatcher, logger)
            logger.debug("Portal created, returning ${currentThreadName()}")
            return portal
        }
    }

    // Wires the other side's callbacks back to this side and fetches the initial state
    private suspend fun initialize(thisSideCoroutineContext: CoroutineContext, logger: Logger) {
        val thisSideReceiverStationReference = AcrossThreadReference(this)
        logger.debug("Created this side reference on ${currentThreadName()}")

        threadOnTheOtherSide.run {
            logger.debug("Setting connection back on ${currentThreadName()}")
            otherSideReceiverStationReference.value.setOtherWayConnection {
                logger.debug("Trying to process on $thisSideCoroutineContext")
                // Replies are moved onto this side's context, so receive and the listeners run on
                // the caller's dispatcher.
                withContext(thisSideCoroutineContext) {
                    logger.debug("Callback from the other side side on ${currentThreadName()}")
                    thisSideReceiverStationReference.value.receive(it)
                }
            }

        }
        // The initial state is pulled synchronously, so lastState is set before the portal reaches
        // any caller.
        lastState = threadOnTheOtherSide.run {
                otherSideReceiverStationReference.value.synchronizedRetrieval()
        }
    }

    val stateListeners = mutableListOf<(OUT) -> Unit>()
    lateinit var lastState: OUT

    /**
     * This is lazy so that the flow is seeded with lastState on first access, which must come
     * after initialize.
     */
    val mutableStateFlow: MutableStateFlow<OUT> by lazy {
        MutableStateFlow(lastState)
    }

 
    val supervisor = SupervisorJob()
    /**
     * Unconfined starts each emit at once on the thread calling receive; the SupervisorJob keeps
     * one failed emit from cancelling the others.
     */
    val portalScope = CoroutineScope(Dispatchers.Unconfined + supervisor)



    fun receive(message: OUT) {
        lastState = message
        // Listeners run synchronously and before the flow emission, in the order they were
        // registered.
        stateListeners.forEach {
            it(message)
        }
         portalScope.launch {
            mutableStateFlow.emit(message)
        }
    }

    private val loggerForPortalThreadOnly: Logger by lazy {
        LoggerFactory.createLogger(this::class.simpleName!! + "-$name")
    }

    suspend fun send(request: IN) {
        loggerForPortalThreadOnly.debug("Sending $request from ${currentThreadName()}")
        // send only launches onto the other thread, so it returns before the station has processed
        // the request.
        threadOnTheOtherSide.launch {
            otherSideReceiverStationReference.value.receive(request)
        }

        loggerForPortalThreadOnly.debug("Sent $request from ${currentThreadName()}")

    }

    fun observeStateChanges(observer: (OUT) -> Unit): ObservationTracker {
        stateListeners.add(observer)
        // remove drops only one matching entry, so a lambda registered twice needs two trackers
        // closed.
        return ObservationTracker {
            stateListeners.remove(observer)
        }
    }

    fun stateFlow(): Flow<OUT> {
        return mutableStateFlow
    }

    fun currentState(): OUT {
        return lastState
    }
}
