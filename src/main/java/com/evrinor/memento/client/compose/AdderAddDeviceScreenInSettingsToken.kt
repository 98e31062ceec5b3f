/*
 * Serializable singleton navigation token that carries no arguments to its destination.
 */
package com.evrinor.memento.client.compose

import com.evrinor.common.client.ui.NavigationToken
import kotlinx.serialization.Serializable

@Serializable
object AdderAddDeviceScreenInSettingsToken : NavigationToken
