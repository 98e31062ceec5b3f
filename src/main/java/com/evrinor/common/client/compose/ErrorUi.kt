package com.evrinor.common.client.compose

/**
 * Desktop actual for ErrorUi, and it holds no state.
 */
actual class ErrorUi {
}
