package com.evrinor.common.client.compose.overlay.notifications

/**
 * What a notification tells of; each type has its own [NotificationStyle].
 */
enum class NotificationType {
    SUCCESS,
    ERROR,
    INFORMATION
}
