/*
 * Declares a single serializable navigation action that carries no data.
 */
package com.evrinor.memento.client.common.statemachine.navigation

import com.evrinor.common.client.ui.NavigationAction
import kotlinx.serialization.Serializable

@Serializable
data object ReleaseNavigationLock : NavigationAction()
