/*
 * Hands a NetworkFailure event tagged with operationId from any SubMachine to its superMachine's
 * process.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

suspend fun SubMachine<*>.onNetworkFailure(operationId: UInt) = superMachine.process(NetworkFailure(operationId))
