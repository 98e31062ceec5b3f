/*
 * Describes an add-storage request for a local drive, with the provider type defaulting to LOCAL.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType

data class RequestLocalStorage(
    val drive: LocalDrive,
    val localProvider: SupportedStorageProviderType = SupportedStorageProviderType.LOCAL
) : AddStorageAction()
