/*
 * Reports a serialization failure by passing SerializationFailure from any SubMachine to
 * superMachine.process.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.onSerializationFailure() = superMachine.process(SerializationFailure)
