package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.identity.client.common.statemachine.IdentityState

/**
 * The registration screen: the e-mail to which the server sends a code.
 */
@Composable
fun RegisterScreen(state: State<IdentityState>, appName: String) {
    RegisterScreenSmall(state, appName, LocalInsets.current.imePaddingValues.calculateBottomPadding() > 0.dp)
}
