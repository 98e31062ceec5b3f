/*
 * Escalates a ServerFailure for operationId from any SubMachine to its superMachine for
 * processing.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

suspend fun SubMachine<*>.onServerFailure(operationId: UInt) = superMachine.process(ServerFailure(operationId))
