/*
 * Pairs a mouse click and its position with held keys, defaulting to NONE.
 */
package com.evrinor.common.client.compose.util

data class CommonMouseClickEvent(
    val click: CommonMouseClick,
    val position: ClickPosition,
    val keysPressed: List<CommonKeyPress> = listOf(CommonKeyPress.NONE)
)
