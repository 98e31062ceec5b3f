/*
 * Serializable navigation action with no payload, declared as an object so only one shared
 * instance exists.
 */
package com.evrinor.common.client.ui

import kotlinx.serialization.Serializable

@Serializable
object RemoveLastFromStack : NavigationAction()
