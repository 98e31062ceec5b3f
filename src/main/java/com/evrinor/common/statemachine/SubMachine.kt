/*
 * Base class for one part of a larger state machine: each subclass keeps its own substate under a
 * string key inside the supermachine's SuperState. process pulls that substate out and lets
 * handleCommonAction turn ServerFailure and NetworkFailure into failed operations or short
 * notifications. Every other action goes to the subclass's handleAction, and the result is written
 * back into a new SuperState. Background work runs in a scope of its own built on the
 * supermachine's scope, and the two launch helpers report network, server and use-case exceptions
 * by feeding failure actions back through superMachine.process. registered() marks the submachine
 * running and yields its prepared initial state; removed() marks it removed and cancels that
 * scope.
 */
package com.evrinor.common.statemachine

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.datetime.Clock
import kotlinx.serialization.modules.SerializersModule

abstract class SubMachine<SUBSTATE : State>(
    initialState: SUBSTATE,
    val superMachine: StateMachine,
    var submachineStatus: SubMachineStatus = SubMachineStatus.CREATED
) {

    /**
     * Computed once, on first access, by the overridable prepareInitialState; registered() is what
     * reads it, so any preparation runs when the submachine is registered.
     */
    val preparedInitialState: SUBSTATE by lazy { prepareInitialState(initialState) }

    /**
     * Identifier used to retrieve and set submachine state in supermachine state
     */
    open val submachineStateIdentifier: String = initialState::class.simpleName!!

    abstract val listeningForActionTypes: List<KClass<*>>


    /**
     * Logic for handling of each action
     *
     * When action is not intended for this machine return [substate] unchanged
     *
     * Network and server failures are handled by [handleCommonAction] before this is called
     */
    abstract suspend fun handleAction(superstate: SuperState, substate: SUBSTATE, action: Action): SUBSTATE

    open fun provideStateSerializersModule(): SerializersModule {
        return SerializersModule {}
    }

    abstract fun askToDestroy(currentState: SuperState): List<Excuse>


    /**
     * Adding a SupervisorJob means one failing child coroutine does not cancel its siblings;
     * removed() cancels this scope as a whole.
     */
    private val submachineScope: CoroutineScope = superMachine.provideStateMachineScope() + SupervisorJob()


    open fun prepareInitialState(suppliedInitialState: SUBSTATE): SUBSTATE {
        return suppliedInitialState
    }

    /**
     * Called when the state machine is ready, override to act on its initial state
     */
    open fun stateMachineReady(initialState: SuperState) {

    }


    /**
     * Uses the runtime class, so each subclass logs under its own name rather than SubMachine.
     */
    val logger: Logger by lazy { LoggerFactory.createLogger(this::class.simpleName!!) }


    fun launchInSubMachineScope(
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        // The supermachine's exception handler is placed first, so an element of the same key in
        // the caller's context, such as its own handler, replaces it.
        return submachineScope.launch(
            context = superMachine.stateMachineExceptionUncaughtExceptionHandler +
                context,
            block = block
        )
    }

    suspend fun <SubMachineType: SubMachine<SUBSTATE>> SubMachineType.launchJobAndHandleNetworkException(
        operationId: UInt? = null,
        handleSilently: Boolean = false,
        customScope: CoroutineScope? = null,
        storageOperationBlock: suspend (SubMachineType, CoroutineScope) -> Unit
    ): Job {
        // With a custom scope, the block receives that scope itself rather than the launched
        // coroutine, and the job is not cancelled by removed(); without one, the block runs in the
        // submachine scope and receives the coroutine's own scope.
        return if (customScope != null) {
            customScope.launch {
                try {
                    storageOperationBlock(this@launchJobAndHandleNetworkException, customScope)
                } catch (e: Exception) {
                    // Only NetworkException and GeneralServerException are turned into actions;
                    // handleSilently drops them without any report. Every other exception,
                    // CancellationException included, is rethrown so that it completes the job
                    // exceptionally.
                    when (e) {
                        is CommonClientException.NetworkException -> {
                            if (!handleSilently) {
                                launch {
                                    // The failure is processed in a child coroutine, so the
                                    // returned job completes only after superMachine.process has
                                    // run.
                                    superMachine.process(NetworkFailure(operationId))
                                }
                            }
                        }

                        is CommonServerException.GeneralServerException -> {
                            if (!handleSilently) {
                                launch {
                                    superMachine.process(ServerFailure(operationId))
                                }
                            }
                        }
                        else -> {
                            throw e
                        }
                    }
                }
            }
        } else {
            launchInSubMachineScope {
                try {
                    storageOperationBlock(this@launchJobAndHandleNetworkException, this)
                } catch (e: Exception) {
                    when (e) {
                        is CommonClientException.NetworkException -> {
                            if (!handleSilently) {
                                launch {
                                    superMachine.process(NetworkFailure(operationId))
                                }
                            }
                        }

                        is CommonServerException.GeneralServerException -> {
                            if (!handleSilently) {
                                launch {
                                    superMachine.process(ServerFailure(operationId))
                                }
                            }
                        }
                        else -> {
                            throw e
                        }
                    }
                }
            }
        }
    }


    suspend inline fun <reified SubMachineType: SubMachine<SUBSTATE>> SubMachineType.launchUseCaseAndHandleExceptions(
        operationId: UInt? = null,
        crossinline failureHandlerBlock: suspend (UseCaseUnionException) -> Unit,
        crossinline useCaseExecutionBlock: suspend (SubMachineType) -> Unit
    ): Job {
        // Exceptions are sorted by which field of the union is set: useCaseException first, then
        // commonClientException, then commonServerException. Serialization failures become a
        // SerializationFailure action without calling failureHandlerBlock, and cancellations are
        // logged and swallowed.
        val job = launchInSubMachineScope {
            try {
                useCaseExecutionBlock(this@launchUseCaseAndHandleExceptions)
            } catch (exception: UseCaseUnionException) {
                logger.debug("UseCaseException")
                if (exception.useCaseException != null) {
                    val useCaseException = exception.useCaseException
                    logger.debug("LUCAHE - Use case exception $useCaseException")
                    // A use-case exception goes straight to the caller's handler without producing
                    // any supermachine action.
                    failureHandlerBlock(exception)
                } else {
                    if (exception.commonClientException != null) {
                        val commonClientException = exception.commonClientException!!
                        logger.debug("LUCAHE - Common client exception $commonClientException")
                        // Only a network exception reaches the handler here; any other client
                        // exception is swallowed without calling failureHandlerBlock.
                        when (commonClientException) {
                            is CommonClientException.NetworkException -> {
                                launch { superMachine.process(NetworkFailure(operationId)) }
                                failureHandlerBlock(exception)
                            }

                            else -> {
                                /*no op*/
                            }
                        }
                    } else if (exception.commonServerException != null) {
                        val commonServerException = exception.commonServerException!!
                        logger.debug("LUCAHE - Common server exception $commonServerException")
                        when (commonServerException) {
                            is CommonServerException.AuthorizationException -> TODO()
                            is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                                logger.debug("Device removed or banned received! Resetting device!")
                                launch { superMachine.process(ResetDevice) }
                            }

                            is CommonServerException.DeviceValidationFailed -> TODO()
                            is CommonServerException.GeneralServerException -> {
                                logger.debug("General server exception")
                                launch { superMachine.process(ServerFailure(operationId)) }
                            }

                            is CommonServerException.InvalidRequestException -> TODO()
                            is CommonServerException.ServerNotReadyYet -> {
                                logger.error("Server was not ready")
                            }
                            is CommonServerException.ServerThrottling -> {
                                launch { superMachine.process(ShowAdHocMessage("Servers are busy")) }
                            }
                        }
                        // Reached after the handled server cases: device reset, ServerFailure, not
                        // ready and throttling. The handler is called whatever action was
                        // dispatched.
                        failureHandlerBlock(exception)
                    } else {
                        throw RuntimeException("Unexpected!")
                    }
                }

            } catch (e: EvriNorSerializationException) {
                launch {
                    superMachine.process(SerializationFailure)
                }
            } catch (e: CancellationException) {
                logger.debug("CancellationException")
            } catch (e: Exception) {
                // Any other exception is logged and rethrown, so the job completes exceptionally
                // and the completion callback below reports it.
                logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: $e")
                logger.warn("LAUNCH AND HANDLE EXPECTS EXCEPTION UNION, check if use case is throwing something different")
                e.printStackTrace()
                logger.warn("Stack trace end")
                throw e
            }
        }
        // The cause is null on normal completion and a CancellationException on cancellation. Only
        // other causes make the callback report a CoroutineCancelledException to
        // failureHandlerBlock, in a fresh coroutine in the submachine scope. If removed() has
        // already cancelled that scope, that coroutine is cancelled before its body runs.
        job.invokeOnCompletion { cause: Throwable? ->
            cause?.let { exception ->
                if (exception is CancellationException) {
                    logger.debug("Job cancelled")
                } else {
                    logger.debug("JOB COMPLETED WITH EXCEPTION: $exception")
                    launchInSubMachineScope {
                        exception.printStackTrace()
                        // Report the failure to the handler as a cancelled coroutine
                        val useCaseUnionException =
                            CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled")
                                .toUseCaseUnionException()
                        failureHandlerBlock(useCaseUnionException)
                    }
                }
            }
        }

        return job
    }

    /**
     * A null result tells process to pass the action on to handleAction. Any non-null result, even
     * an unchanged substate, ends processing, so handleAction never sees ServerFailure or
     * NetworkFailure.
     */
    fun handleCommonAction(substate: SUBSTATE, action: Action): SUBSTATE? {
        when (action) {
            is ServerFailure -> {
                // Once one call marks the action as processed, any later call with the same action
                // object leaves the substate untouched.
                if (action.processed) {
                    return substate
                }
                // Only substates that track operations can show the failure; others are returned
                // unchanged and the action stays unprocessed.
                if (substate is HasOperations<*, *>) {
                    val operations = action.operationId?.let { operationId ->
                        substate.operations.runningOperationsMap[operationId] ?: return substate
                        substate.operations.completeOperation(
                            operationId,
                            OperationStatus.FAILURE,
                            EvriNorStrings.commonExceptionStrings.serverFailure
                        )
                    } ?: run {
                        // Without an operation id, the failure is shown as an ad hoc notification
                        // that lasts 5 seconds from now.
                        substate.operations.addAdHocNotification(
                            EvriNorStrings.commonExceptionStrings.serverFailure,
                            Clock.System.now() + 5.seconds
                        )
                    }
                    action.markAsProcessed()
                    // The cast back to SUBSTATE is unchecked; updateOperations must return the
                    // substate's own type.
                    return substate.updateOperations(operations) as SUBSTATE
                } else {
                    return substate
                }
            }

            is NetworkFailure -> {
                if (action.processed) {
                    return substate
                }
                if (substate is HasOperations<*, *>) {
                    val operations = action.operationId?.let { operationId ->
                        substate.operations.runningOperationsMap[operationId] ?: return substate
                        substate.operations.completeOperation(
                            operationId,
                            OperationStatus.FAILURE,
                            EvriNorStrings.commonExceptionStrings.checkNetwork
                        )
                    } ?: run {
                        // For example, NetworkFailure(null) adds the check-network notification
                        // expiring 5 seconds after the current clock time.
                        substate.operations.addAdHocNotification(
                            EvriNorStrings.commonExceptionStrings.checkNetwork,
                            Clock.System.now() + 5.seconds
                        )
                    }
                    action.markAsProcessed()
                    return substate.updateOperations(operations) as SUBSTATE
                } else {
                    return substate
                }
            }
            else -> {
                return null
            }
        }
    }

    suspend fun process(superstate: SuperState, action: Action): SuperState {
        // The same superstate is used both to extract the substate and as the base for the new
        // SuperState, so changes made by other submachines in between are not merged here.
        val substate: SUBSTATE = extractFromParentState(superstate)
        val commonHandlingResult = handleCommonAction(substate, action)
        if (commonHandlingResult != null) {
            return mapIntoParentState(superstate, commonHandlingResult)
        }

        val stateUnderConstruction = handleAction(superstate, substate, action)
        return mapIntoParentState(superstate, stateUnderConstruction)
    }


    internal fun registered(): SUBSTATE {
        // Triggers the lazy preparedInitialState on its first call; later calls return the same
        // prepared value.
        submachineStatus = SubMachineStatus.RUNNING
        return preparedInitialState
    }

    internal fun removed() {
        submachineStatus = SubMachineStatus.REMOVED
        // Cancels every coroutine started through launchInSubMachineScope, including those of both
        // launch helpers when no custom scope was given.
        submachineScope.cancel()
    }


    fun superState(): SuperState {
        // Reads the supermachine's current state, which can differ from the superstate passed into
        // handleAction if other actions have been processed since.
        return superMachine.currentState()
    }

    fun extractFromParentState(parentState: SuperState): SUBSTATE {
        // The cast is unchecked, so a missing or differently typed entry is not detected here.
        return parentState.submachineStates[submachineStateIdentifier] as SUBSTATE
    }

    fun mapIntoParentState(parentState: SuperState, substate: SUBSTATE): SuperState {
        // A new map is built from the parent's entries, so the parent's own map is not written to;
        // only this submachine's key is replaced.
        return parentState.copy(
            submachineStates = parentState.submachineStates.toMutableMap()
                .also { it[submachineStateIdentifier] = substate })
    }
}
