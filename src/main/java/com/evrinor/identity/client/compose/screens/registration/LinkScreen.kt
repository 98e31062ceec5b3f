package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.identity.client.common.statemachine.IdentityState

/**
 * The screen that links this device to an account with the code another device shows.
 */
@Composable
fun LinkScreen(state: State<IdentityState>, appName: String) {
    LinkScreenSmall(state, appName, LocalInsets.current.imePaddingValues.calculateBottomPadding() > 0.dp)
}
