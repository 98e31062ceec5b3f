/*
 * Holds two string constants, each equal to its own name, so they serve as distinct keys.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

object OverlayKeys {
    const val DEVICES = "DEVICES"
    const val STORAGES = "STORAGES"
}
