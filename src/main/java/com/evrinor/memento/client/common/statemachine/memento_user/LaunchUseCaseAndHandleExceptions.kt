/*
 * Runs a use case in a coroutine on the sub machine's scope and routes what it throws. A union
 * exception is handled by its first non-null part, checked in the order use case, client, server.
 * Client and server cases may also send an event to the super machine through the send helpers.
 * Each branch that finishes passes the union to failureHandlerBlock. Serialization errors go only
 * to the super machine, and other exceptions are rethrown so the completion handler reports them.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException
import kotlin.UInt
import kotlinx.coroutines.launch

/**
 * Just need to invoke this plus failureHandler
 *
 */
fun SubMachine<*>.launchUseCaseAndHandleExceptions(
    operationId: UInt,
    useCaseExecutionBlock: suspend (SubMachine<*>) -> Unit,
    failureHandlerBlock: (suspend (UseCaseUnionException) -> Unit)
) {
    // The completion handler attached below sees any throwable that escapes this block, including
    // one thrown from inside a catch clause, and turns it into a CoroutineCancelledException for
    // the handler.
    launchInSubMachineScope {
        try {
            useCaseExecutionBlock(this@launchUseCaseAndHandleExceptions)
        } catch (exception: UseCaseUnionException) {
            logger.debug("UseCaseException")
            val useCaseException = exception.useCaseException
            val commonClientException = exception.commonClientException
            val commonServerException = exception.commonServerException
            // Only the first non-null part is acted on: a union carrying both a use case and a
            // network exception reaches the handler once, and no NetworkFailure is sent.
            when {
                useCaseException != null -> {
                    logger.debug("LUCAHE - Use case exception $useCaseException")
                    failureHandlerBlock(exception)
                }
                commonClientException != null -> {
                    logger.debug("LUCAHE - Common client exception $commonClientException")
                    // Only network failures are reported to the super machine; every client
                    // exception reaches failureHandlerBlock.
                    if (commonClientException is CommonClientException.NetworkException) {
                        // Launched rather than awaited, so failureHandlerBlock below runs without
                        // waiting for the super machine to process the event.
                        launch {
                            sendNetworkFailure(operationId)
                        }
                    }
                    failureHandlerBlock(exception)
                }
                commonServerException != null -> {
                    logger.debug("LUCAHE - Common server exception $commonServerException")
                    when (commonServerException) {
                        is CommonServerException.AuthorizationException -> TODO()
                        is CommonServerException.GeneralServerException -> {
                            logger.debug("General server exception")
                            launch {
                                sendServerFailure(operationId)
                            }
                        }
                        is CommonServerException.InvalidRequestException -> TODO()
                        is CommonServerException.ServerNotReadyYet -> {
                            // Only logged: no event is sent, but the handler at the end of this
                            // branch still gets the union.
                            logger.error("Server was not ready")
                        }
                        is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                            logger.debug("Device removed or banned received! Resetting device!")
                            launch {
                                sendResetDevice()
                            }
                        }
                        is CommonServerException.DeviceValidationFailed -> TODO()
                        is CommonServerException.ServerThrottling -> {
                            launch {
                                sendBusyMessage()
                            }
                        }
                    }
                    failureHandlerBlock(exception)
                }
                else -> {
                    // Thrown from a catch clause, so the sibling catches below do not see it; the
                    // job fails and the completion handler reports it.
                    throw RuntimeException("Unexpected!")
                }
            }
        } catch (serializationException: EvriNorSerializationException) {
            // The failure handler is not called here; only the super machine learns of the
            // serialization error.
            launch {
                superMachine.process(SerializationFailure)
            }
        } catch (cancellationException: CancellationException) {
            // Caught before the generic Exception clause, so cancellation is neither logged as
            // unhandled nor rethrown.
            logger.debug("CancellationException")
        } catch (unhandledException: Exception) {
            logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: $unhandledException")
            logger.warn("LAUNCH AND HANDLE EXPECTS EXCEPTION UNION, check if use case is throwing something different")
            unhandledException.printStackTrace()
            logger.warn("Stack trace end")
            // Rethrowing fails the job, and the completion handler then passes a
            // CoroutineCancelledException, not this exception, to failureHandlerBlock.
            throw unhandledException
        }
    }.invokeOnCompletion(MementoUserSubMachineCompletionHandler(this, failureHandlerBlock))
}
