/*
 * Wraps the generated companion's fromOriginal in a Function1 object that converts a CustomNameMap
 * into its generated form.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.CustomNameMap

internal class CustomNameMapDataModelMarkerFromOriginal(
    private val companion: VersionedSerializationGeneratedCustomNameMap.Companion
) :
    Function1<CustomNameMap, VersionedSerializationGeneratedCustomNameMap> {
    /**
     * Forwards each call straight to the stored companion, with no state kept between calls.
     */
    override fun invoke(sourceObject: CustomNameMap): VersionedSerializationGeneratedCustomNameMap {
        return companion.fromOriginal(sourceObject)
    }
}
