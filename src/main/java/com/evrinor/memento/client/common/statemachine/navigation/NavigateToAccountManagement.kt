/*
 * Declares a payload-free navigation action as a serializable data object.
 */
package com.evrinor.memento.client.common.statemachine.navigation

import com.evrinor.common.client.ui.NavigationAction
import kotlinx.serialization.Serializable

@Serializable
data object NavigateToAccountManagement : NavigationAction()
