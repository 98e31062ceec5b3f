package com.evrinor.common.client.compose.util

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The instant as the application shows dates: local date and time to the minute, e.g.
 * "2024-05-17 09:05".
 */
fun Instant.getApplicationDate(): String {
    val local = toLocalDateTime(TimeZone.currentSystemDefault())
    return "${local.date} ${local.hour.toString().padStart(2, '0')}:${local.minute.toString().padStart(2, '0')}"
}
