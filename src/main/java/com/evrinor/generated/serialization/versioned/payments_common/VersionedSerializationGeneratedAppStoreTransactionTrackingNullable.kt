package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.payments.model.AppStoreTransactionTracking
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
  * @generated
  */
@Serializable
data class VersionedSerializationGeneratedAppStoreTransactionTrackingNullable(
			val reportedTransactions: Set<String>
		) : DataClassClone<AppStoreTransactionTracking?> {

    override fun toOriginal(): AppStoreTransactionTracking? {
			val original = AppStoreTransactionTracking(
				reportedTransactions = reportedTransactions.toMutableSet()
			)
			return original
    }

    companion object : DataClassCloneCreator<AppStoreTransactionTracking?> {
        override fun fromOriginal(original: AppStoreTransactionTracking?):
            VersionedSerializationGeneratedAppStoreTransactionTrackingNullable? {
            if(original == null) {
              return null
            }

            val clone = VersionedSerializationGeneratedAppStoreTransactionTrackingNullable(
				reportedTransactions = original.reportedTransactions
			)
            return clone
        }
    }
}
