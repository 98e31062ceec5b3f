/*
 * Action marking that the client app was created; debug only feeds logs.
 */
package com.evrinor.memento.client.common.statemachine

import com.evrinor.common.statemachine.Action

data class ClientCreated(val debug : String = "debug") : Action()
