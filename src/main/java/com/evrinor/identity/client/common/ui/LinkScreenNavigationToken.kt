/*
 * A stateless, serializable singleton NavigationToken, registered in the identity UI polymorphic
 * module.
 */
package com.evrinor.identity.client.common.ui

import com.evrinor.common.client.ui.NavigationToken
import kotlinx.serialization.Serializable

@Serializable
object LinkScreenNavigationToken : NavigationToken
