/*
 * Serializable navigation action carrying one screen's NavigationToken; as a data class, instances
 * with equal tokens compare equal.
 */
package com.evrinor.common.client.ui

import kotlinx.serialization.Serializable

@Serializable
data class RemoveFromStack (
    val screen : NavigationToken
) : NavigationAction()
