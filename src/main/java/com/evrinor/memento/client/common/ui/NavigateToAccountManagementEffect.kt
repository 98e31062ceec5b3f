/*
 * Holds an action callback and, on each invokeSuspend call, passes the NavigateToAccountManagement
 * action to it once.
 */
package com.evrinor.memento.client.common.ui

import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.navigation.NavigateToAccountManagement

internal class NavigateToAccountManagementEffect(val processAction: (action: Action) -> Unit) {
    suspend fun invokeSuspend() {
        processAction(NavigateToAccountManagement)
    }
}
