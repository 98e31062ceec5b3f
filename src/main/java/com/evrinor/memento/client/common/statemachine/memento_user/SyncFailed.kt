/*
 * Serializable MementoUserAction reporting that the sync with this operationId failed, carrying
 * flags and the exception as cause.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.utils.serialization.ExceptionSerializer
import kotlinx.serialization.Serializable

/**
 * Exception has no built-in kotlinx serializer, so cause goes through ExceptionSerializer; both
 * flags default to false.
 */
@Serializable
data class SyncFailed(
    val operationId: UInt,
    val remoteStorageCredentialsFailed: Boolean = false,
    val generalSyncFailed: Boolean = false,
    @Serializable(with = ExceptionSerializer::class)
    val cause: Exception
) : MementoUserAction()
