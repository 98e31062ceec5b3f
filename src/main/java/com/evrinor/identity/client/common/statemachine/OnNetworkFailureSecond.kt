/*
 * Forwards a NetworkFailure carrying operationId from any SubMachine to superMachine.process,
 * returning whatever process returns.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

suspend fun SubMachine<*>.onNetworkFailureSecond(operationId: UInt) = superMachine.process(NetworkFailure(operationId))
