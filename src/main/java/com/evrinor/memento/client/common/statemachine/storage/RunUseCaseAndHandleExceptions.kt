/*
 * Runs a suspending use case block and maps what it throws onto sub-machine reactions. Union
 * exceptions are dispatched by which of their use-case, client or server parts is set, checked in
 * that order, and most paths end by passing the union to the failure block. Events for the parent
 * machine are sent in child coroutines launched on the receiver scope, so this function does not
 * wait for them. Serialization failures and cancellation are absorbed, while any other exception
 * is logged and rethrown.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runUseCaseAndHandleExceptions(
    useCaseExecutionBlock: suspend (subMachine: SubMachine<*>) -> Unit,
    subMachine: SubMachine<*>,
    failureHandlerBlock: suspend (ex: UseCaseUnionException) -> Unit,
    operationId: UInt,
) {
    try {
        useCaseExecutionBlock(subMachine)
    } catch (exception: UseCaseUnionException) {
        subMachine.logger.debug("UseCaseException")
        // A use-case exception takes priority: if it is set, the client and server parts are
        // ignored and only the failure block runs.
        exception.useCaseException?.let {
            subMachine.logger.debug("LUCAHE - Use case exception $it")
            failureHandlerBlock(exception)
        } ?: run {
            if (exception.commonClientException != null) {
                val commonClientException = exception.commonClientException
                subMachine.logger.debug("LUCAHE - Common client exception $commonClientException")
                if (commonClientException is CommonClientException.NetworkException) {
                    // The network-failure event is sent in a child coroutine, so the failure block
                    // below is called without waiting for it.
                    launch {
                        processNetworkFailure(subMachine, operationId)
                    }
                }
                failureHandlerBlock(exception)
            } else if (exception.commonServerException != null) {
                val commonServerException = exception.commonServerException
                subMachine.logger.debug("LUCAHE - Common server exception $commonServerException")
                // The handled server cases either start their own reaction in a child coroutine or
                // only log, and then fall through to the failure block call below.
                when (commonServerException) {
                    is CommonServerException.AuthorizationException -> TODO()
                    is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                        subMachine.logger.debug("Device removed or banned received! Resetting device!")
                        launch { ResetDeviceProcessor(subMachine)(this) }
                    }

                    is CommonServerException.DeviceValidationFailed -> TODO()
                    is CommonServerException.GeneralServerException -> {
                        subMachine.logger.debug("General server exception")
                        launch { ServerFailureProcessor(subMachine, operationId)(this) }
                    }

                    is CommonServerException.InvalidRequestException -> TODO()
                    is CommonServerException.ServerNotReadyYet -> {
                        subMachine.logger.error("Server was not ready")
                    }
                    is CommonServerException.ServerThrottling -> {
                        launch {
                            subMachine
                                .superMachine
                                .process(ShowAdHocMessage("Servers are busy"))
                        }
                    }
                }
                failureHandlerBlock(exception)
            } else {
                // A union with none of the three parts set is rethrown as a RuntimeException; an
                // exception thrown inside a catch clause is not caught by the later catch clauses
                // of the same try.
                throw RuntimeException("Unexpected!")
            }
        }
    } catch (e: EvriNorSerializationException) {
        // Serialization errors only notify the parent machine; the failure block is not called for
        // them.
        launch {
            subMachine
                .superMachine
                .process(SerializationFailure)
        }
    } catch (e: CancellationException) {
        subMachine.logger.debug("CancellationException")
        //This is only here to prevent cancellation exception spilling up
    } catch (exception: Exception) {
        subMachine.logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: $exception")
        subMachine.logger.warn("LAUNCH AND HANDLE EXPECTS EXCEPTION UNION, check if use case is throwing something different")
        exception.printStackTrace()
        subMachine.logger.warn("Stack trace end")
        throw exception
    }
}
