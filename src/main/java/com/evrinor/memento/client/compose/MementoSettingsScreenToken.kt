/*
 * Serializable navigation token carrying one flag, lockToAccounts, which is false when callers
 * omit it.
 */
package com.evrinor.memento.client.compose

import com.evrinor.common.client.ui.NavigationToken
import kotlinx.serialization.Serializable

@Serializable
data class MementoSettingsScreenToken(val lockToAccounts: Boolean = false): NavigationToken
