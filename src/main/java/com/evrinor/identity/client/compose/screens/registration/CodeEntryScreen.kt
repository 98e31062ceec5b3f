package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.identity.client.common.statemachine.IdentityState

/**
 * The screen where the code e-mailed on registration is entered; its texts do not name the app.
 */
@Composable
fun CodeEntryScreen(state: State<IdentityState>, @Suppress("UNUSED_PARAMETER") appName: String) {
    CodeEntryScreenSmall(state, LocalInsets.current.imePaddingValues.calculateBottomPadding() > 0.dp)
}
