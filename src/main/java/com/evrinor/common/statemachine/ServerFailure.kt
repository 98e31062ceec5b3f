package com.evrinor.common.statemachine

/**
 * Any failures in network communication on server side.
 *
 * @param operationId Integer value describing operation id affected by server error, nullable since not all server errors may be related to an operation.
 */
data class ServerFailure(val operationId: UInt?) : Action()
