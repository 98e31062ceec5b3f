/*
 * Serializable wrapper around an unsigned count of transferred bytes.
 */
package com.evrinor.memento.common.components

import kotlinx.serialization.Serializable

@Serializable
data class BytesTransferred(val bytesTransferred: ULong)
