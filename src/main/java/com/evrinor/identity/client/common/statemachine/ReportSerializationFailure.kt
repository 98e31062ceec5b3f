/*
 * Lets any sub-machine tell its super-machine that serialization failed, by sending the
 * SerializationFailure event.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.reportSerializationFailure() {
    superMachine.process(SerializationFailure)

}
