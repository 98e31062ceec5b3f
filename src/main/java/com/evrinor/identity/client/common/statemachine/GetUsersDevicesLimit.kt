/*
 * A serializable IdentityDeviceOperationAction with no payload; as a data object, it compares
 * equal to itself only.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
public data object GetUsersDevicesLimit : IdentityDeviceOperationAction()
