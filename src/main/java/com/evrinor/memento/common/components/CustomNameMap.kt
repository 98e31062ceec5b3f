/*
 * Serializable string-to-string map that implements the sealed marker interface, so its encoding
 * goes through the named marker serializer.
 */
package com.evrinor.memento.common.components

import com.evrinor.generated.serialization.versioned.memento_common.CustomNameMapDataModelMarkerSerializer
import kotlinx.serialization.Serializable

@Serializable(with = CustomNameMapDataModelMarkerSerializer::class)
data class CustomNameMap (
    val map: Map<String, String> = mapOf()
) : CustomNameMapDataModelMarker
