/*
 * Stateless navigation token; kotlinx serialization encodes this object without any arguments.
 */
package com.evrinor.memento.client.compose

import com.evrinor.common.client.ui.NavigationToken
import kotlinx.serialization.Serializable

@Serializable
object FileBrowserScreenToken : NavigationToken
