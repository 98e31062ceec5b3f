/*
 * Declares the serializable singleton navigation token that selects the welcome screen.
 */
package com.evrinor.memento.client.compose

import com.evrinor.common.client.ui.NavigationToken
import kotlinx.serialization.Serializable

@Serializable
object MementoWelcomeScreenNavigationToken : NavigationToken
