package com.evrinor.common.client.compose

/**
 * Desktop ErrorUi, and it holds no state.
 */
class ErrorUi {
}
