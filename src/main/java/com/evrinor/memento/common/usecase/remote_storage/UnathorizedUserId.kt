/*
 * Serializable subtype of the credentials use-case exception whose message is always the same.
 */
package com.evrinor.memento.common.usecase.remote_storage

import kotlinx.serialization.Serializable

@Serializable
class UnathorizedUserId : ManageRemoteStorageCredentialsUseCaseException("TODO localization")
