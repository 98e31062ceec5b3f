package com.evrinor.common.client.compose.util

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

/**
 * Calls [onEvent] for every pointer event of [eventType] on this element.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.commonOnPointerEvent(eventType: PointerEventType, onEvent: (PointerEvent) -> Unit): Modifier =
    onPointerEvent(eventType) { onEvent(it) }
