/*
 * Plain data holder, not serializable; isRunningTransfer defaults to false when omitted.
 */
package com.evrinor.memento.client.common.statemachine.storage

data class MeteredPermissionRequest(
    val isRunningTransfer: Boolean = false,
)
