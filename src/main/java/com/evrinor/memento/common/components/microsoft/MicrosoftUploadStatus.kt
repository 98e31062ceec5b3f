/*
 * Serializable upload state: an expiry timestamp string and a list of expected range strings, both
 * required.
 */
package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.Serializable

@Serializable
data class MicrosoftUploadStatus(
    val expirationDateTime: String,
    val nextExpectedRanges: List<String>
)
