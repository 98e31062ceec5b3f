/*
 * Declares a field-free data object action whose toString prints just its name, like
 * ShowDeviceRemover.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

data object ShowStorageRemover : MementoUserAction()
