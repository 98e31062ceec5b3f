/*
 * Serializable navigation substate: a back stack of screen tokens, empty by default, plus a
 * lockToCurrentScreen flag defaulting to false.
 */
package com.evrinor.memento.client.common.statemachine.navigation

import com.evrinor.common.client.ui.NavigationToken
import com.evrinor.common.statemachine.State
import com.evrinor.utils.collections.Stack
import kotlinx.serialization.Serializable

@Serializable
data class NavigationState(val backStack: Stack<NavigationToken> = Stack(mutableListOf()), val lockToCurrentScreen: Boolean = false) : State
