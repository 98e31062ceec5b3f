/*
 * Declares a payload-free navigation action as a serializable singleton object.
 */
package com.evrinor.memento.client.common.statemachine.navigation

import com.evrinor.common.client.ui.NavigationAction
import kotlinx.serialization.Serializable

@Serializable
object DismissWelcomeAndAddBrowser : NavigationAction()
