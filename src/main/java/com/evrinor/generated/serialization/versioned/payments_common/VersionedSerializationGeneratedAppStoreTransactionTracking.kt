package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.payments.model.AppStoreTransactionTracking
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
  * @generated
  */
@Serializable
data class VersionedSerializationGeneratedAppStoreTransactionTracking(
			val reportedTransactions: Set<String>
		) : DataClassClone<AppStoreTransactionTracking> {

    override fun toOriginal(): AppStoreTransactionTracking {
			val original = AppStoreTransactionTracking(
				reportedTransactions = reportedTransactions.toMutableSet()
			)
			return original
    }

    companion object : DataClassCloneCreator<AppStoreTransactionTracking> {
        override fun fromOriginal(original: AppStoreTransactionTracking):
            VersionedSerializationGeneratedAppStoreTransactionTracking {
            val clone = VersionedSerializationGeneratedAppStoreTransactionTracking(
				reportedTransactions = original.reportedTransactions
			)
            return clone
        }
    }
}
