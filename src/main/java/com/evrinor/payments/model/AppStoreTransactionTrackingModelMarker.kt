package com.evrinor.payments.model

import com.evrinor.utils.versioning.DataModelMarker

import kotlinx.serialization.Serializable

/**
 * Sealed, so every implementing version must live in this package and module.
 */
@Serializable
sealed interface AppStoreTransactionTrackingModelMarker : DataModelMarker
