/*
 * Declares an open, serializable subtype of Action, which the navigation actions here extend.
 */
package com.evrinor.common.client.ui

import com.evrinor.common.statemachine.Action
import kotlinx.serialization.Serializable

@Serializable
open class NavigationAction : Action()
