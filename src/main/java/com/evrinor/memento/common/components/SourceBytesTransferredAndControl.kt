/*
 * Serializable pair that keeps an OkioTransferSource together with its OldTransferControl as a
 * single value.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.util.OkioTransferSource

import kotlinx.serialization.Serializable

@Serializable
data class SourceBytesTransferredAndControl(
    val transferSource: OkioTransferSource,
    val control: OldTransferControl
)
