/*
 * Declares a field-free singleton action of type MementoUserAction, so every use refers to the
 * same single instance.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

object RequestRegistrationWithCurrentDevice : MementoUserAction()
