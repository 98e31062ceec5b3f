/*
 * Wraps operationId in a ServerFailure and hands it to superMachine.process, returning that call's
 * result.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

suspend fun SubMachine<*>.onServerFailureSecond(operationId: UInt) = superMachine.process(ServerFailure(operationId))
