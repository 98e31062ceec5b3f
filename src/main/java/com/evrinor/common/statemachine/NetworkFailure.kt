package com.evrinor.common.statemachine

/** Any failures in network communication towards server.
 *
 * @param operationId Integer value describing operation id affected by network failure, nullable since not all network errors may be related to an operation.
 *
 */
data class NetworkFailure(val operationId: UInt?) : Action()
