/*
 * Serializable navigation action with no payload, shared as one singleton instance.
 */
package com.evrinor.common.client.ui

import kotlinx.serialization.Serializable

@Serializable
object BackPressed : NavigationAction()
