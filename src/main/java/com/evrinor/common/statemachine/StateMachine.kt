/*
 * Keeps one composite SuperState for a whole program and lets registered SubMachines fold incoming
 * actions into it, one action at a time. Each submachine owns a substate stored under its
 * identifier. process locks a mutex, runs the optional pre-hook, then runs each matching
 * submachine in registration order. It stores the result and notifies listeners and stateFlow only
 * if the state changed. Registration adds the submachine's substate and serializers before calling
 * stateMachineReady. A ticket map counts keep-alive requests made through the optional
 * processPreserver callback.
 */
package com.evrinor.common.statemachine

import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.common.serialization.identitySerializationModuleCollection
import com.evrinor.utils.logging.Diffable
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.logging.diffJson
import com.evrinor.utils.threads.ObservationTracker
import kotlin.random.Random
import kotlin.random.nextUInt
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.updateAndGet
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.plus

/**
 * Turns the diff log of state changes on and off; it is written only outside production (see
 * [StateMachine.logDiff]).
 */
var logDiffSwitch = true

/**
 * State machine hold state that can be consumed by observers
 * One state is used for entire state machine and can be composed of submachine states with their identifiers (
 * which will be String: State pairs in Map<String, State>
 *
 * Once the actions (again, split into submachines handling their specific actions) are received
 * they are queued to be processed in a single state machine one by one.
 *
 * Action handler handles actions and is assumed to produce side effects.
 * Responsibility of side effects is split into Submachines.
 *
 */

abstract class StateMachine(
    initialState: SuperState,
    private val stateMachineScope: CoroutineScope,
    var stateSerializersModule: SerializersModule = identitySerializationModuleCollection,
    val processPreserver: ((Boolean, reason: String) -> Unit)? = null,
) {
    /**
     * The whole composite state lives here, and stateFlow starts from this value. Every later
     * write is followed by an emit, so both must be updated together.
     */
    private val state = atomic(
        initialState
    )

    private val initializationDone = atomic(false)

    /**
     * Logs and prints the throwable, then rethrows it, so an exception reaching the handler is not
     * swallowed.
     */
    val exceptionHandlerLambda: (Throwable) -> Unit = { throwable: Throwable ->
        logger.error("State machine caught exception ${throwable.message}")
        throwable.printStackTrace()
        throw throwable
    }

    /**
     * Passed as context to every coroutine started through launchInStateMachineScope, so their
     * uncaught exceptions reach exceptionHandlerLambda.
     */
    val stateMachineExceptionUncaughtExceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            exceptionHandlerLambda(throwable)
        }

    /**
     * process holds this for its whole run, and registerSubMachineWithProcessingLock holds it too.
     * Actions therefore run strictly one after another, and a locked registration cannot
     * interleave with an action.
     */
    private val processingMutex = Mutex()

    /**
     * Maps each outstanding keep-alive ticket to its reason. The preserver is told to stop only
     * when this map becomes empty.
     */
    private val keepAliveRequestMap = LinkedHashMap<UInt, String>()

    open val showProcessingCallSource = false
    open val debugLogs = true
    /**
     * Outside production, process requires both the old and new state to be Diffable whenever
     * logDiffSwitch is also on.
     */
    open val logDiff = selectedEnvironment != DeploymentEnvironment.PRODUCTION

    init {
        println("Setting diff json")
        // Seeds the shared diffJson with the base module. registerSubMachine replaces it each time
        // a submachine contributes serializers.
        diffJson = Json {
            allowStructuredMapKeys = true
            encodeDefaults = true
            serializersModule = identitySerializationModuleCollection
        }
    }
    val stateFlow: MutableStateFlow<SuperState> = MutableStateFlow(state.value)

    /**
     * Each listener is awaited in list order inside process, while the processing mutex is still
     * held. They run only when an action changed the state.
     */
    val stateListeners: MutableList<suspend (SuperState) -> Unit> = mutableListOf()

    val logger: Logger by lazy { LoggerFactory.createLogger("StateMachine") }

    val submachineList = mutableListOf<SubMachine<*>>()

    /**
     * Actions of these classes reach every submachine, whatever its listeningForActionTypes says.
     */
    val commonActionsClasses: List<KClass<*>> = listOf(NetworkFailure::class, ServerFailure::class)

    fun provideStateMachineScope() = stateMachineScope

    fun launchInStateMachineScope(block: suspend CoroutineScope.() -> Unit): Job {
        return stateMachineScope.launch(context = stateMachineExceptionUncaughtExceptionHandler, block = block)
    }

    /**
     * The returned tracker removes this exact lambda instance. Adding the same lambda twice
     * registers it twice, and each removal drops one copy.
     */
    fun observeStateChanges(observer: suspend (SuperState) -> Unit): ObservationTracker {
        stateListeners.add(observer)
        return ObservationTracker {
            stateListeners.remove(observer)
        }
    }

    fun stateChangeFlow(): Flow<SuperState> = stateFlow

    fun currentState() = state.value

    /**
     * With a preserver, a reason of "sync" stores a fresh random ticket mapped to "sync" and calls
     * processPreserver(true, "sync"). Without a preserver, the result is null.
     */
    fun keepAliveAndGetTicket(reason: String): UInt? {
        logger.debug("Trying to keep our process alive")
        val stateMachineRegistrationTicket: UInt?
        if (processPreserver != null) {
            stateMachineRegistrationTicket =
                Random.nextUInt()
            keepAliveRequestMap[stateMachineRegistrationTicket] = reason
            processPreserver.invoke(true, reason)
        } else {
            stateMachineRegistrationTicket = null
            logger.warn("No process preserver returning ticket 0")
        }
        return stateMachineRegistrationTicket
    }

    fun releaseKeepAliveTicket(ticket: UInt) {
        logger.debug("Releasing our ticket")
        if (processPreserver == null) {
            logger.warn("No process preserver")
            return
        }
        // An unknown ticket is only logged, but the empty-map check below still runs. Releasing
        // while no tickets are held still calls processPreserver(false, "").
        val ticketReason = keepAliveRequestMap[ticket]
        if (ticketReason == null) {
            logger.error("Invalid ticket!")
        } else {
            keepAliveRequestMap.remove(ticket)
        }

        if (keepAliveRequestMap.isEmpty()) {
            processPreserver.invoke(false, "")
        }
    }

    suspend fun <SUBSTATE : State> registerSubMachineWithProcessingLock(subMachine: SubMachine<SUBSTATE>) {
        processingMutex.withLock {
            registerSubMachine(subMachine)
        }
    }


    /**
     * Throws if the identifier already has a substate. Steps run in this order: the substate is
     * inserted, the state is emitted, and then stateMachineReady receives a state that already
     * contains the new substate.
     */
    fun <SUBSTATE : State> registerSubMachine(subMachine: SubMachine<SUBSTATE>) {
        if (currentState().submachineStates[subMachine.submachineStateIdentifier] != null) {
            throw RuntimeException("State already registered! ${subMachine.submachineStateIdentifier}")
        }
        submachineList.add(subMachine)
        val submachineInitialState = subMachine.registered()
        val submachineStateSerializersModule = subMachine.provideStateSerializersModule()
        // The module only grows, and diffJson is rebuilt from it so diffs can encode the new
        // substate types.
        stateSerializersModule += submachineStateSerializersModule
        diffJson = Json {
            allowStructuredMapKeys = true
            encodeDefaults = true
            serializersModule = stateSerializersModule
        }

        val modifiedSubmachineStates = state.value.submachineStates.toMutableMap().apply {
            put(
                subMachine.submachineStateIdentifier,
                submachineInitialState
            )
        }
        state.value = state.value.copy(submachineStates = modifiedSubmachineStates)
        // tryEmit does not suspend on a MutableStateFlow, so this works in a non-suspending
        // function. stateListeners are not called on registration.
        stateFlow.tryEmit(state.value)

        subMachine.stateMachineReady(state.value)
    }

    /**
     * Only detaches the submachine. Its substate stays in submachineStates, so registering another
     * submachine with the same identifier will throw.
     */
    internal fun removeSubMachine(subMachine: SubMachine<*>) {
        submachineList.remove(subMachine)
        subMachine.removed()
    }

    /**
     * Placeholder for actions that need to be processed in conjunction between multiple methods
     */
    open fun preSubmachineActionHandling(currentState: SuperState, action: Action): SuperState {
        return currentState
    }

    /**
     * For example, with submachines A then B, a NetworkFailure passes through A and then B, each
     * receiving the other's output. An action matched only by B's listeningForActionTypes skips A.
     * processingCompleted runs only after every selected submachine has returned.
     */
    private suspend fun handleAction(currentState: SuperState, action: Action): SuperState {
        var stateUnderConstruction = currentState
        stateUnderConstruction = preSubmachineActionHandling(stateUnderConstruction, action)
        val sortedSubmachineList =
            submachineList.filter {
                (it.listeningForActionTypes + commonActionsClasses).any { kclass -> kclass.isInstance(action) }
            }

        sortedSubmachineList.forEach {
            stateUnderConstruction = it.process(stateUnderConstruction, action)
        }

        action.processingCompleted()

        return stateUnderConstruction
    }

    /**
     * Gathers excuses from every submachine in registration order. The result is empty when none
     * object or none are registered.
     */
    open fun askToDestroy(currentState: SuperState): List<Excuse> {
        return submachineList.fold(listOf()) { excuses: List<Excuse>, subMachine ->
            excuses + subMachine.askToDestroy(currentState)
        }
    }

    /**
     * Cancelling the scope stops coroutines launched through launchInStateMachineScope. The stored
     * state is left as it is.
     */
    fun destroy() {
        stateMachineScope.cancel()
    }

    suspend fun process(action: Action) {
        val startProcessingInstant = Clock.System.now()
        if (debugLogs) {
            if (showProcessingCallSource) {
                logger.debug("============= $action source =============")
                RuntimeException().printStackTrace()
                logger.debug("============= $action source END =============")
            }
            if (processingMutex.isLocked) {
                logger.debug("Will lock on processing mutex for action $action")
            }
        }
        // Taken after the debug logging. The finally block below releases it even when a
        // submachine, the diff check or a listener throws.
        processingMutex.lock()
        try {
        val mutexAcquiredInstant = Clock.System.now()
        val oldState = state.value

        if (debugLogs && selectedEnvironment != DeploymentEnvironment.TEST) {
            logger.debug("Acquired state machine mutex: $action")
        }
        val currentState = state.value

        val calculatedState = handleAction(currentState, action)

        //Optimistic approach, if state machine throws exception in actions, it will be fatal anyways
        val updatedState = state.updateAndGet { calculatedState }
        // By this point updateAndGet has already stored calculatedState. A throw from the diff
        // check therefore leaves the new state stored, but listeners and stateFlow are never told.
        if (logDiff) {
            if (logDiffSwitch) {
                if (updatedState is Diffable<*> && oldState is Diffable<*>) {
                    logger.debug("Diff ${updatedState.diff(oldState)}")
                } else {
                    throw RuntimeException("Diff error")
                }
            }
        }
        state.value = updatedState
        // Compared with equals, so an action that yields an equal state notifies nobody.
        if (updatedState != oldState) {
            stateListeners.forEach { listener ->
                listener(updatedState)
            }

            // Emitted only after every listener has returned, and still under the mutex.
            stateFlow.emit(updatedState)
            if (debugLogs) {
                logger.debug("Processing done, State emitted after action ${action}.")
            }

        } else {
            if (debugLogs) {
                logger.debug("Processing done, No change in state after action: $action")
            }
        }

        val endProcessingInstant = Clock.System.now()
        if (debugLogs) {
            logger.debug(
                "Time took to process from START: ${action::class.simpleName} = ${endProcessingInstant - startProcessingInstant}"
            )
            // Measured from mutex acquisition, so time spent waiting for the lock is excluded. For
            // example, 6 seconds of handling triggers the warning, while 3 seconds of waiting plus
            // 3 of handling does not. Timing is logged only when debugLogs is on.
            val timeFromMutex = endProcessingInstant - mutexAcquiredInstant
            if (timeFromMutex > 5.seconds) {
                logger.warn("Operation running too long! ${action::class.simpleName} ${timeFromMutex}")
            }
            logger.debug(
                "Time took to process from MUTEX: ${action::class.simpleName} = ${timeFromMutex}"
            )
        }

        } finally {
            processingMutex.unlock()
        }
    }

}
