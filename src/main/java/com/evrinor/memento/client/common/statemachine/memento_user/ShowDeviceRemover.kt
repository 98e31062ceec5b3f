/*
 * Declares a data object action, so its toString prints just its name and equals and hashCode are
 * generated.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

data object ShowDeviceRemover : MementoUserAction()
