/*
 * Serializable MementoUserAction reporting that the sync with this operationId completed.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import kotlinx.serialization.Serializable

/**
 * Both flags default to false when omitted.
 */
@Serializable
data class SyncComplete(
    val operationId: UInt,
    val remoteStorageCredentials: Boolean = false,
    val generalSync: Boolean = false
) : MementoUserAction()
