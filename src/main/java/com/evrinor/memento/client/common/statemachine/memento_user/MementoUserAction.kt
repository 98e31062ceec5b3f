/*
 * Sealed root for memento-user actions, so `when` checks can cover every subtype.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.Action

sealed class MementoUserAction : Action()
