/*
 * Converts a transaction tracking marker value to AppStoreTransactionTracking; an input already of
 * that type is returned unchanged.
 */
package com.evrinor.payments.model

object TransactionTrackingUpgrader {
    fun upgrade(data: AppStoreTransactionTrackingModelMarker): AppStoreTransactionTracking {
        when(data) {
            is AppStoreTransactionTracking -> return data
        }
    }
}
