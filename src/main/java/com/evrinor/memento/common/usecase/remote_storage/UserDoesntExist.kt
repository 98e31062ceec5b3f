/*
 * Serializable remote storage credentials error that always carries one fixed message.
 */
package com.evrinor.memento.common.usecase.remote_storage

import kotlinx.serialization.Serializable

@Serializable
class UserDoesntExist : ManageRemoteStorageCredentialsUseCaseException("TODO localization")
