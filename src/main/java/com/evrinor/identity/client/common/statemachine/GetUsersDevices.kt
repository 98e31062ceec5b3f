/*
 * A serializable IdentityDeviceOperationAction with no payload; as a data object, it has one
 * shared instance.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
public data object GetUsersDevices : IdentityDeviceOperationAction()
