/*
 * Sealed base for this use case's errors; the transient message is left out of serialization.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.model.UseCaseException
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed class ManageRemoteStorageCredentialsUseCaseException(@Transient override val message: String = ""): UseCaseException(message)
