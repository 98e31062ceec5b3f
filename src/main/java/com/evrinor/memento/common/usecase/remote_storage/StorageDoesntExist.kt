/*
 * Serializable ManageRemoteStorageCredentialsUseCaseException subtype whose message is always the
 * same fixed text.
 */
package com.evrinor.memento.common.usecase.remote_storage

import kotlinx.serialization.Serializable

@Serializable
class StorageDoesntExist :ManageRemoteStorageCredentialsUseCaseException(
    "TODO localization",
)
