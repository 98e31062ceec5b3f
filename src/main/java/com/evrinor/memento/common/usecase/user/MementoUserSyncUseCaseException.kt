package com.evrinor.memento.common.usecase.user

import com.evrinor.common.model.UseCaseException
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The failures of the memento user sync; the subclasses are in MementoUserSyncUseCase.
 */
@Serializable
sealed class MementoUserSyncUseCaseException(@Transient override val message: String = "") : UseCaseException(message)
