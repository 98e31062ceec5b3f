/*
 * Declares the serializable singleton navigation token that selects the splash screen.
 */
package com.evrinor.memento.client.compose

import com.evrinor.common.client.ui.NavigationToken
import kotlinx.serialization.Serializable

@Serializable
object SplashScreenNavigationToken : NavigationToken
