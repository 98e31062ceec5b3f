/*
 * Shows pop-up notifications at the bottom of the screen for completed operations and ad-hoc
 * messages collected from every submachine state that has operations. On each composition it
 * gathers the ids from those states and subtracts the ids it has remembered as already shown. It
 * renders each remaining id as an animated list item. Each item fades in through a scale animation
 * shortly after it appears, then hides after five seconds and records its id as shown. Two
 * extension functions map an operation status to its localized word and to the style type used for
 * the notification.
 */
package com.evrinor.common.client.compose.overlay.notifications

import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evrinor.common.client.compose.smallOrLarge
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.OperationDescription
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.SuperState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

@Composable
fun NotificationUI(
    state: State<SuperState>,
    notificationStyles: NotificationStyles = NotificationStyles()
) {
    // Operations already present on first composition count as shown
    val shownIds = rememberSaveable {
        // Seeded once with every completed operation id present at first composition, including
        // ones not meant for the user, so old results never pop up; ids are stored as Int in this
        // set.
        state.value.submachineStates.map { it.value }
            .filterIsInstance<HasOperations<*, *>>()
            .flatMap { it.operations.completedOperationsMap.keys }
            .map { it.toInt() }.toMutableSet()
    }
    // Recomputed on every composition and, unlike the seed above, keeps only operations whose
    // description says to show them to the user.
    val newIds = state.value.submachineStates.map { it.value }
        .filterIsInstance<HasOperations<*, *>>()
        .flatMap {
            it.operations.completedOperationsMap.filter { it.value.first.showToUser() }.keys
        }.map { it.toInt() }.toMutableSet()
    // Merges every submachine's completed operations into one lookup map; if two submachines share
    // an id, the later one in the list wins because map plus overwrites.
    val allOperations = state.value.submachineStates.map { it.value }
        .filterIsInstance<HasOperations<*, *>>()
        .fold(mapOf<UInt, Triple<OperationDescription, OperationStatus, String>>()) { acc, subState ->
            acc + subState.operations.completedOperationsMap
        }

    // Set difference gives the pending ids, for example new {1, 2, 3} minus shown {1} yields [2,
    // 3].
    val idsToShow = (newIds - shownIds).toList()
    idsToShow.forEach {
        println("SHOW NEW ID ${idsToShow}")
    }

    // Same seeding rule as for operations: ad-hoc notifications already present at first
    // composition are treated as shown.
    val shownAdHocIds = rememberSaveable {
        state.value.submachineStates.map { it.value }
            .filterIsInstance<HasOperations<*, *>>()
            .flatMap { it.operations.adHocNotifications.keys }
            .map { it.toInt() }.toMutableSet()
    }
    val newAdHocIds = state.value.submachineStates.map { it.value }
        .filterIsInstance<HasOperations<*, *>>()
        .flatMap {
            it.operations.adHocNotifications.keys
        }.map { it.toInt() }.toMutableSet()
    val allAdHocNotifications = state.value.submachineStates.map { it.value }
        .filterIsInstance<HasOperations<*, *>>()
        .fold(mapOf<UInt, Pair<String, Instant>>()) { acc, subState ->
            acc + subState.operations.adHocNotifications
        }

    // Pending ad-hoc ids, found by the same subtraction as for operations.
    val adHocIdsToShow = (newAdHocIds - shownAdHocIds).toList()


    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        LazyColumn {

            // Keying by id keeps each item's remembered visibility and effects tied to its
            // notification, not to its position in the list.
            items(idsToShow.size, key = { idsToShow[it] }) { index ->
                val itemVisibility = remember { mutableStateOf(false) }

                // The Int id is turned back into UInt to look up the merged map; every pending id
                // came from that same set of states.
                val operation = allOperations[idsToShow[index].toUInt()]!!
                androidx.compose.animation.AnimatedVisibility(itemVisibility.value,
                    enter = scaleIn(),
                    exit = scaleOut()
                ) {
                    // The message reads as the operation's content, the status word, a period,
                    // then the third string, for example "<content> failed. <detail>".
                    smallOrLarge(
                        small = {
                            NotificationSmall(
                                message = "${operation.first.notificationContent()} ${operation.second.description()}. ${operation.third}",
                                notificationStyle = notificationStyles.getStyleForType(operation.second.toNotificationType())
                            )
                        },
                        large = {
                            NotificationLarge(
                                message = "${operation.first.notificationContent()} ${operation.second.description()}. ${operation.third}",
                                notificationStyle = notificationStyles.getStyleForType(operation.second.toNotificationType())
                            )
                        }
                    )
                }

                // Visibility starts false and flips after 100 ms, so the enter animation actually
                // plays instead of the item appearing already visible.
                LaunchedEffect(idsToShow[index]) {
                    launch {
                        delay(100)
                        itemVisibility.value = true
                    }
                }

                // Keyed on the same id, so neither effect restarts unless the item's id changes;
                // after 5 s the item scales out.
                LaunchedEffect(idsToShow[index]) {
                    launch {
                        delay(5_000)
                        itemVisibility.value = false
                        // Once recorded, the id drops out of the next composition's pending list.
                        shownIds.add(idsToShow[index])
                    }
                }

            }

            items(adHocIdsToShow.size, key = { adHocIdsToShow[it] }) { index ->
                val itemVisibility = remember { mutableStateOf(false) }

                val notification = allAdHocNotifications[adHocIdsToShow[index].toUInt()]!!
                // The notification's Instant acts as an expiry: only ones whose time is still
                // ahead of now are displayed.
                val now = Clock.System.now()
                if (notification.second > now) {
                    androidx.compose.animation.AnimatedVisibility(itemVisibility.value,
                        enter = scaleIn(),
                        exit = scaleOut()
                    ) {
                        smallOrLarge(
                            small = {
                                NotificationSmall(
                                    message = notification.first,
                                    notificationStyle = notificationStyles.informationStyle
                                )
                            },
                            large = {
                                NotificationLarge(
                                    message = notification.first,
                                    notificationStyle = notificationStyles.informationStyle
                                )
                            }
                        )
                    }

                    LaunchedEffect(adHocIdsToShow[index]) {
                        launch {
                            delay(100)
                            itemVisibility.value = true
                        }
                    }

                    // Same five-second lifetime as operation notifications, after which the id is
                    // recorded as shown.
                    LaunchedEffect(adHocIdsToShow[index]) {
                        launch {
                            delay(5_000)
                            itemVisibility.value = false
                            shownAdHocIds.add(adHocIdsToShow[index])
                        }
                    }
                } else {
                    // Expired notifications are marked as shown without being displayed
                    shownAdHocIds.add(adHocIdsToShow[index])
                }

            }

        }
    }
}

/**
 * Maps each status to its localized word; the when is exhaustive over the three statuses, so a new
 * status would need a branch here.
 */
fun OperationStatus.description(): String {
    return when(this) {
        OperationStatus.SUCCESS -> EvriNorStrings.commonStrings.succeeded
        OperationStatus.FAILURE -> EvriNorStrings.commonStrings.failed
        OperationStatus.CANCELLED -> EvriNorStrings.commonStrings.cancelled
    }
}

/**
 * Picks the style type: a failure maps to the error style, and a cancellation maps to the
 * informational style, not the error style.
 */
fun OperationStatus.toNotificationType(): NotificationType {
    return when (this) {
        OperationStatus.SUCCESS -> NotificationType.SUCCESS
        OperationStatus.FAILURE -> NotificationType.ERROR
        OperationStatus.CANCELLED -> NotificationType.INFORMATION
    }
}
