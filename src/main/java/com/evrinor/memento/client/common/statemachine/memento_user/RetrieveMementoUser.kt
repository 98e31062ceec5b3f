/*
 * Declares another stateless singleton MementoUserAction, which callers can match by identity
 * because only one instance exists.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

object RetrieveMementoUser : MementoUserAction()
