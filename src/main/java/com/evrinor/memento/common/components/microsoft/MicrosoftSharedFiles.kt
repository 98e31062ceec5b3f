/*
 * Decodes a context string and a list of shared items, each null when absent.
 */
package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MicrosoftSharedFiles(@SerialName("@odata.context")
                val odataContext: String? = null,
                 val value: List<MicrosoftSharedItem>? = null)
