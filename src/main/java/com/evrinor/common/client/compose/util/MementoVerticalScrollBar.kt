/*
 * Wraps the desktop scrollbar so the caller hears when its thumb is grabbed, by watching drag
 * interactions on a shared source.
 */
package com.evrinor.common.client.compose.util

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * A vertical scrollbar for a lazy list; [onDragStarted] runs each time the user grabs its thumb.
 */
@Composable
fun MementoVerticalScrollBar(state: LazyListState, modifier: Modifier = Modifier, onDragStarted: () -> Unit) {
    // One remembered source is handed to the scrollbar so that its drag state can be observed
    // here.
    val interactionSource = remember { MutableInteractionSource() }
    val dragged by interactionSource.collectIsDraggedAsState()
    // The effect reruns only when dragged changes and calls onDragStarted only on the change to
    // true, so once per grab rather than once per movement.
    LaunchedEffect(dragged) {
        if (dragged) onDragStarted()
    }
    VerticalScrollbar(rememberScrollbarAdapter(state), modifier, interactionSource = interactionSource)
}
