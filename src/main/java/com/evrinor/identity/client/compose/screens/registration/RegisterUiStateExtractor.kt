package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * One holder for the register, code entry and link screens, so what is typed on one stays for the
 * next: the code entry screen shows the e-mail typed on the register screen.
 */
private val registerUiState = mutableStateOf(RegisterAddDeviceOrSyncScreenUiState())

fun registerUiStateExtractor(): MutableState<RegisterAddDeviceOrSyncScreenUiState> = registerUiState
