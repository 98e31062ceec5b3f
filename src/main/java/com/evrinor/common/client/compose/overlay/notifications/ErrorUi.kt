/*
 * Declares ErrorUi, a class with no members.
 */
package com.evrinor.common.client.compose.overlay.notifications

class ErrorUi
