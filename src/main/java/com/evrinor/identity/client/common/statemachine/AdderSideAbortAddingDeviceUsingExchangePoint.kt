/*
 * Serializable data-free singleton action in the IdentityAddingNewDeviceAction hierarchy.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
object AdderSideAbortAddingDeviceUsingExchangePoint : IdentityAddingNewDeviceAction()
