package com.evrinor.payments.model

import kotlinx.serialization.Serializable

/**
 * A set keeps each reported transaction once; starts empty by default.
 */
@Serializable
data class AppStoreTransactionTracking(
    val reportedTransactions: MutableSet<String> = mutableSetOf()
) : AppStoreTransactionTrackingModelMarker
