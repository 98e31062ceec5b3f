/*
 * Runs a use case block as a coroutine in the sub-machine's scope and sorts out how it failed. A
 * UseCaseUnionException is checked field by field in a fixed order: the use-case error first, then
 * the common client error, then the common server error. If a union carries more than one, only
 * the first one set is handled. Some cases launch a child coroutine that sends an event to the
 * super-machine before the caller's failure handler runs. Serialization failures go only to the
 * super-machine, and any other exception is logged and rethrown.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The operationId is put into the network-failure and server-failure events, so those events carry
 * the id of the operation that failed.
 */
fun SubMachine<*>.launchUseCaseAndHandleExceptions(
    useCaseExecutionBlock: suspend SubMachine<*>.() -> Unit,
    failureHandlerBlock: suspend (UseCaseUnionException) -> Unit,
    operationId: UInt
) {
    launchInSubMachineScope {
        try {
            // The qualified this passes the sub-machine that this extension was called on, not
            // whatever receiver the launched block has.
            useCaseExecutionBlock(this@launchUseCaseAndHandleExceptions)
        } catch (exception: UseCaseUnionException) {
            logger.debug("UseCaseException")
            val useCaseException = exception.useCaseException
            val commonClientException = exception.commonClientException
            val commonServerException = exception.commonServerException
            if (useCaseException != null) {
                logger.debug("LUCAHE - Use case exception ${useCaseException}")

                // A use-case error gets no event of its own, so the caller's handler decides the
                // whole reaction.
                failureHandlerBlock(exception)
            } else if (commonClientException != null) {
                logger.debug("LUCAHE - Common client exception ${commonClientException}")
                when(commonClientException) {
                    is CommonClientException.NetworkException -> {
                        // The event is sent from a child coroutine, so the failure handler below
                        // starts without waiting for the send to finish.
                        launch {
                            sendNetworkFailure(operationId)
                        }
                        failureHandlerBlock(exception)
                    }
                    else -> {}
                }

            } else if (commonServerException != null) {
                logger.debug("LUCAHE - Common server exception ${commonServerException}")

                when(commonServerException) {
                    is CommonServerException.AuthorizationException -> TODO()
                    is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                        logger.debug("Device removed or banned received! Resetting device!")
                        launch {
                            sendResetDevice()
                        }
                    }
                    is CommonServerException.DeviceValidationFailed -> TODO()
                    is CommonServerException.GeneralServerException -> {
                        logger.debug("General server exception")
                        launch {
                            superMachine.process(ServerFailure(operationId))
                        }
                    }
                    is CommonServerException.InvalidRequestException -> TODO()
                    is CommonServerException.ServerNotReadyYet -> {
                        logger.error("Server was not ready")
                    }
                    is CommonServerException.ServerThrottling -> {


                        launch{
                            superMachine.process(ShowAdHocMessage("Servers are busy"))
                        }
                    }
                }
                // This runs after the when for each server case that returns normally, including
                // the ones that only log, so the handler follows any launched event.
                failureHandlerBlock(exception)
            } else {
                throw RuntimeException("Unexpected!")
            }
        } catch (e: EvriNorSerializationException) {
            launch {
                // This path does not call the failure handler, so the caller hears nothing
                // directly about a serialization error.
                superMachine.process(SerializationFailure)
            }
        } catch (e: CancellationException) {
            // Cancellation is caught before the general Exception clause, so a cancelled use case
            // is only logged and is not reported as unexpected.
            logger.debug("CancellationException")
        } catch (exception: Exception) {
            // Anything that is not wrapped in a UseCaseUnionException is logged and rethrown
            logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: $exception")
            logger.warn("LAUNCH AND HANDLE EXPECTS EXCEPTION UNION, check if use case is throwing something different")
            exception.printStackTrace()
            logger.warn("Stack trace end")
            // The exception is rethrown after logging, so it leaves this coroutine instead of
            // ending silently here.
            throw exception
        }
    }
}
