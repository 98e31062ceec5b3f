/*
 * Holds the registration screen's entered email, email code, link code and its scanner and loading
 * flags.
 */
package com.evrinor.identity.client.compose.screens.registration

data class RegisterAddDeviceOrSyncScreenUiState(
    var currentEmail: String = "",
    var currentEmailCode: String = "",
    var currentLinkCode: String = "",
    var showQrScanner: Boolean = false,
    var isLoading: Boolean = false,
    val userSawRationale: Boolean = false

) {
    /**
     * Returns a reset copy, leaving this instance unchanged; userSawRationale is not reset and
     * keeps its current value.
     */
    fun clearState(): RegisterAddDeviceOrSyncScreenUiState {
        return copy(
            currentLinkCode = "",
            currentEmail = "",
            currentEmailCode = "",
            showQrScanner = false,
            isLoading = false
        )
    }
}
