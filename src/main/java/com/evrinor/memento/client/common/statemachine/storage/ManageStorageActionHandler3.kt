/*
 * Runs a use-case block on a sub machine and turns what it throws into parent-machine events and
 * calls to a caller-supplied failure handler. A UseCaseUnionException is routed by which of its
 * three slots is set. Serialization errors become a server failure, cancellation is swallowed, and
 * any other Exception is logged and rethrown. Events go out from coroutines launched in the
 * receiver scope, so this function never waits for the parent to process them.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.manageStorageActionHandler3(
    useCaseExecutionBlock: suspend SubMachine<*>.() -> Unit,
    subMachine: SubMachine<*>,
    failureHandlerBlock: suspend (exceptionUnion: UseCaseUnionException) -> Unit,
    operationId: UInt?
) {
    // Each local helper sends one failure event to the parent and is only started through launch.
    @Suppress("RedundantSuspendModifier")
    suspend fun manageStorageActionHandler31(subMachine: SubMachine<*>, operationId: UInt?) {
        subMachine.superMachine.process(NetworkFailure(operationId))
    }

    try {
        subMachine.useCaseExecutionBlock()
    } catch (exception: UseCaseUnionException) {
        subMachine.logger.debug("UseCaseException")
        // The slots are checked in the order use case, client, then server, so the first non-null
        // one decides the route.
        val useCaseException = exception.useCaseException
        val commonClientException = exception.commonClientException
        val commonServerException = exception.commonServerException
        if (useCaseException != null) {
            subMachine.logger.debug(
                "LUCAHE - Use case exception " +
                    useCaseException
            )
            // No parent event is sent here; the caller's handler alone reacts.
            failureHandlerBlock(exception)
        } else if (commonClientException != null) {
            subMachine.logger.debug(
                "LUCAHE - Common client exception " +
                    commonClientException
            )
            when (commonClientException) {
                is CommonClientException.NetworkException -> {
                    // Launched rather than awaited, so the failure handler below may run before
                    // the parent has processed the NetworkFailure.
                    this.launch {
                        manageStorageActionHandler31(subMachine, operationId)
                    }
                    failureHandlerBlock(exception)
                }
                // Other client exceptions are only logged
                else -> Unit
            }
        } else if (commonServerException != null) {
            subMachine.logger.debug(
                "LUCAHE - Common server exception " +
                    commonServerException
            )

            @Suppress("RedundantSuspendModifier")
            suspend fun manageStorageActionHandler32(subMachine: SubMachine<*>) {
                subMachine.superMachine.process(ResetDevice)
            }

            @Suppress("RedundantSuspendModifier")
            suspend fun manageStorageActionHandler33(subMachine: SubMachine<*>, operationId: UInt?) {
                subMachine.superMachine.process(ServerFailure(operationId))
            }

            // Throttling is reported without an operation id, unlike the general server case.
            @Suppress("RedundantSuspendModifier")
            suspend fun manageStorageActionHandler34(subMachine: SubMachine<*>) {
                subMachine.superMachine.process(ServerFailure(null))
            }
            // Each handled subtype sends at most one parent event, and every branch that returns
            // normally falls through to the failure handler call after the when.
            when (commonServerException) {
                is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                    subMachine.logger.debug("Device removed or banned received! Resetting device!")
                    this.launch {
                        manageStorageActionHandler32(subMachine)
                    }
                }
                is CommonServerException.AuthorizationException -> TODO()
                is CommonServerException.DeviceValidationFailed -> TODO()
                is CommonServerException.GeneralServerException -> {
                    subMachine.logger.debug("General server exception")
                    this.launch {
                        manageStorageActionHandler33(subMachine, operationId)
                    }
                }
                is CommonServerException.InvalidRequestException -> TODO()
                is CommonServerException.ServerNotReadyYet -> {
                    // No parent event is sent for this subtype.
                    subMachine.logger.error("Server was not ready")
                }
                is CommonServerException.ServerThrottling -> {
                    this.launch {
                        manageStorageActionHandler34(subMachine)
                    }
                }
            }
            failureHandlerBlock(exception)
        } else {
            // Reached when all three slots are null; because it is thrown inside a catch clause,
            // it leaves the function rather than reaching the generic Exception branch.
            throw RuntimeException("Unexpected!")
        }

    } catch (exception: EvriNorSerializationException) {
        @Suppress("RedundantSuspendModifier")
        suspend fun manageStorageActionHandler35(subMachine: SubMachine<*>) {
            subMachine.superMachine.process(ServerFailure(null))
        }
        // Sent with no operation id; the failure handler is not called on this path.
        this.launch {
            manageStorageActionHandler35(subMachine)
        }
    } catch (exception: CancellationException) {
        subMachine.logger.debug("CancellationException")
        // intentionally ignored
    } catch (exception: Exception) {
        subMachine.logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: " + exception)
        subMachine.logger.warn(
            "LAUNCH AND HANDLE EXPECTS EXCEPTION " +
                "UNION, check if use case is throwing something different"
        )
        exception.printStackTrace()
        subMachine.logger.warn("Stack trace end")
        // After logging, the caller or receiver scope gets the original exception.
        throw exception
    }
}
