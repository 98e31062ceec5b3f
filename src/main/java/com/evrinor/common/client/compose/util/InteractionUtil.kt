/*
 * Turns pointer input on a composable into press, release, double-click, long-click and drag
 * callbacks whose positions are given in window coordinates. Each handler is keyed by a string id.
 * Placement writes the element's window position into a shared map, and pointer events write the
 * button and keyboard flags into a second map. The gesture callbacks read both maps back to build
 * what they report. Drag state lives in one global object that every handler changes in place, and
 * both map entries are removed when the handler leaves composition.
 */
package com.evrinor.common.client.compose.util

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.milliseconds

/**
 * Read whenever a click or drag position is built; a missing id makes that read throw.
 */
val interactionHandlerPositionMap = mutableMapOf<String, EventPosition>()
/**
 * Holds the flags of the latest press or release for each handler; reset on every
 * interactionHandler call and dropped on dispose.
 */
val interactionModifiersMap = mutableMapOf<String, InteractionModifiers>()
/**
 * One drag record shared by all handlers and passed to every onDrag callback as the same instance,
 * so its values change after a callback returns and must be copied to be kept.
 */
val currentDragInformation = MutableDragInformation(DragEventType.INACTIVE, MutableEventPosition())

/**
 * Sent as the delta for drag start, stop and cancel, which carry no movement.
 */
val zeroOffset = Offset(0f, 0f)
/**
 * Keeps where and when the current drag began, so that a drag that ends quickly can be reported as
 * a press.
 */
val dragTracker = DragTracker()

/**
 * Configurable input handler that uses identifier [handlerId] to distinguish it. Zero element offset is absolute window offset
 */

fun Modifier.interactionHandler(
    handlerId: String,
    onPress: ((EventPosition, InteractionModifiers) -> Unit)? = null,
    onRelease: ((EventPosition, InteractionModifiers) -> Unit)? = null,
    onLongClick: ((EventPosition, InteractionModifiers) -> Unit)? = null,
    onDoubleClick: ((EventPosition, InteractionModifiers) -> Unit)? = null,
    onDrag: ((MutableDragInformation, InteractionModifiers, offset: Offset, consumeEvent: () -> Unit) -> Unit)? = null,
    disableDrag: Boolean = false
): Modifier {
    // Runs on every call, before composition, so the non-null lookups in the gesture callbacks
    // find an entry even before the first press.
    interactionModifiersMap[handlerId] = InteractionModifiers()
    return composed {
        // Keyed on handlerId, so a changed id or a removed element clears its position and flags.
        DisposableEffect(handlerId) {
            onDispose {
                interactionHandlerPositionMap.remove(handlerId)
                interactionModifiersMap.remove(handlerId)
            }
        }
        this
    }
        .onGloballyPositioned {
            // Recomputed whenever layout moves the element, so click positions stay in window
            // space after scrolling or resizing.
            val position = it.positionInWindow()
            // The element's window position; a position relative to the element starts at 0.
            interactionHandlerPositionMap[handlerId] = EventPosition(position.x, position.y, 0f, 0f)
        }
        .composed {
            // The detector coroutines restart only when their key changes, so rememberUpdatedState
            // lets them call the newest lambdas from recomposition.
            val currentOnLongClick by rememberUpdatedState(onLongClick)
            val currentOnDoubleClick by rememberUpdatedState(onDoubleClick)
            // The tap detector is added only when at least one of these three callbacks exists;
            // otherwise the modifier passes through unchanged.
            if (onPress == null && onDoubleClick == null && onLongClick == null) {
                this
            } else {
                pointerInput(handlerId + "0") {
                    // onTap is a no-op when onPress exists, because the press itself is reported
                    // by the Press pointer-event handler with the fresh flags.
                    detectTapGestures(
                        onDoubleTap = if (onDoubleClick != null) {
                            { clickOffset: Offset ->
                                currentOnDoubleClick?.invoke(
                                    interactionHandlerPosition(handlerId, clickOffset),
                                    interactionHandlerInteractionModifiers(handlerId)
                                )
                            }
                        } else {
                            null
                        },
                        onLongPress = if (onLongClick != null) {
                            { clickOffset: Offset ->
                                currentOnLongClick?.invoke(
                                    interactionHandlerPosition(handlerId, clickOffset),
                                    interactionHandlerInteractionModifiers(handlerId)
                                )
                            }
                        } else {
                            null
                        },
                        onTap = if (onPress != null) {
                            { _: Offset -> }
                        } else {
                            null
                        }
                    )
                }

            }
        }
        .composed {
            val currentOnDrag by rememberUpdatedState(onDrag)
            val currentOnPress by rememberUpdatedState(onPress)
            // Drag detection, and with it the short-drag press path in onDragEnd, exists only when
            // onDrag is given and disableDrag is false.
            if (onDrag != null && disableDrag.not()) {
                pointerInput(handlerId + "1") {
                    // Each phase sets eventType before calling onDrag, so the shared record tells
                    // the callback which phase it is in. Only the onDrag phase makes consumeEvent
                    // consume the change; in the other phases it does nothing.
                    detectDragGestures(
                        onDragStart = { given0: Offset ->
                            currentDragInformation.eventType = DragEventType.START
                            interactionHandlerDragPositionStart(handlerId, given0)
                            dragTracker.initialPosition = currentDragInformation.mutablePositionInWindow.toImmutableEventPosition()
                            dragTracker.pressInstant = Clock.System.now()
                            currentOnDrag?.invoke(
                                currentDragInformation,
                                interactionHandlerInteractionModifiers(handlerId), zeroOffset
                            ) { }
                        },
                        onDragEnd = {
                            currentDragInformation.eventType = DragEventType.STOPPED
                            currentOnDrag?.invoke(
                                currentDragInformation,
                                interactionHandlerInteractionModifiers(handlerId),
                                zeroOffset
                            ) { }
                            val pressBegunSinceNowDuration =
                                Clock.System.now() - dragTracker.pressInstant
                            if (pressBegunSinceNowDuration < 100.milliseconds) {
                                // A drag that ends less than 100 ms after it starts is also
                                // reported as a press at its start position. For example, 80 ms
                                // calls onPress and 150 ms does not.
                                if (onPress != null) {
                                    currentOnPress?.invoke(dragTracker.initialPosition, interactionHandlerInteractionModifiers(handlerId))
                                }
                            }
                        },
                        onDragCancel = {
                            currentDragInformation.eventType = DragEventType.CANCELLED
                            currentOnDrag?.invoke(
                                currentDragInformation,
                                interactionHandlerInteractionModifiers(handlerId),
                                zeroOffset
                            ) { }
                        },
                        onDrag = { change, dragAmount ->
                            currentDragInformation.eventType = DragEventType.DRAGGING
                            interactionHandlerDragPositionUpdate(dragAmount)
                            currentOnDrag?.invoke(
                                currentDragInformation,
                                interactionHandlerInteractionModifiers(handlerId),
                                dragAmount
                            ) { change.consume() }
                        }
                    )
                }

            } else {
                this
            }
        }
        .commonOnPointerEvent(PointerEventType.Press) {
            // Flags come from this event, so the entry holds the state at the moment of the press
            // and is replaced before onPress reads it.
            val rightClick = it.buttons.isSecondaryPressed
            val ctrlPressed = it.keyboardModifiers.isCtrlPressed
            val shiftPressed = it.keyboardModifiers.isShiftPressed
            interactionModifiersMap[handlerId] = InteractionModifiers(rightClick, ctrlPressed, shiftPressed)
            if (onPress != null) {
                // The first change's position is local to the element and is combined with the
                // stored window position through plus; first() throws if the event has no changes.
                val clickOffset = it.changes.first().position
                onPress(interactionHandlerElementPosition(handlerId).plus(clickOffset), interactionModifiersMap[handlerId]!!)
            }
        }
        .commonOnPointerEvent(PointerEventType.Release) {
            // Same flag capture as for Press, so onRelease gets the state at release rather than
            // at the earlier press.
            val rightClick = it.buttons.isSecondaryPressed
            val ctrlPressed = it.keyboardModifiers.isCtrlPressed
            val shiftPressed = it.keyboardModifiers.isShiftPressed
            interactionModifiersMap[handlerId] = InteractionModifiers(rightClick, ctrlPressed, shiftPressed)
            if (onRelease != null) {
                val clickOffset = it.changes.first().position
                onRelease(interactionHandlerElementPosition(handlerId).plus(clickOffset), interactionModifiersMap[handlerId]!!)
            }
        }
}

private fun interactionHandlerElementPosition(handlerId: String): EventPosition {
    // Throws until the first placement has recorded a position, and again after dispose has
    // removed it.
    val position = interactionHandlerPositionMap[handlerId] ?: throw RuntimeException("Not positioned yet.")
    return position
}

private fun interactionHandlerInteractionModifiers(handlerId: String): InteractionModifiers {
    // Throws if dispose has removed the entry; interactionHandler adds it again on each call.
    return interactionModifiersMap[handlerId]!!
}

private fun interactionHandlerPosition(handlerId: String, clickOffset: Offset) =
    interactionHandlerElementPosition(handlerId).plus(clickOffset)

/**
 * Sets the drag position from the element's window position and the local start offset, and
 * replaces whatever the previous drag left in the shared record.
 */
private fun interactionHandlerDragPositionStart(handlerId: String, offset: Offset) {
    val elementPosition = interactionHandlerElementPosition(handlerId)
    // Converted to the mutable form so it can be stored in the shared record.
    val elementPositionMutable = elementPosition.toMutableEventPosition()
    val newArtificialPosition = elementPositionMutable.plus(offset)
    currentDragInformation.mutablePositionInWindow = newArtificialPosition
}

/**
 * Deltas accumulate: each call builds on the position left by the previous one, which starts from
 * the value set at drag start.
 */
private fun interactionHandlerDragPositionUpdate(offset: Offset) {
    currentDragInformation.apply {
        mutablePositionInWindow = mutablePositionInWindow.plus(offset)
    }
}
