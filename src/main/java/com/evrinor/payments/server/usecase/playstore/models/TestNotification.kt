/*
 * Holds the single version string of a test notification, read and written through
 * kotlinx.serialization.
 */
package com.evrinor.payments.server.usecase.playstore.models

import kotlinx.serialization.Serializable

@Serializable
data class TestNotification(
    val version: String
)
