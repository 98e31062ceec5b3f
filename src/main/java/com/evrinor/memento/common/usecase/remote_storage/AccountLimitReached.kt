package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.memento.common.localization.MementoStrings
import kotlinx.serialization.Serializable

/**
 * Message is the localized account-limit text built from limit.
 */
@Serializable
class AccountLimitReached(val limit: UInt) : ManageRemoteStorageCredentialsUseCaseException(
    MementoStrings.mementoAddRemoteStorageStrings.accountLimitReached(limit)
)
