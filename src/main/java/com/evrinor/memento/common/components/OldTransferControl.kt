/*
 * Holds a function that returns a BytesTransferred value when invoked.
 */
package com.evrinor.memento.common.components

import kotlinx.serialization.Serializable

@Serializable
data class OldTransferControl(val controlLambda: () -> BytesTransferred)
