/*
 * Converts a nullable LocalStorageMap to and from a serializable copy with the same string-keyed
 * map, which defaults to empty when absent from decoded data. fromOriginal turns null into null,
 * and toOriginal always builds a LocalStorageMap.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.LocalStorageControllerPersistableData
import com.evrinor.memento.common.components.LocalStorageMap
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of a nullable LocalStorageMap; a null LocalStorageMap has no mirror.
 */
@Serializable
public data class VersionedSerializationGeneratedLocalStorageMapNullable(
    public val map: Map<String, LocalStorageControllerPersistableData> = emptyMap()
) : DataClassClone<LocalStorageMap?> {
    /**
     * This never returns null despite the nullable type; an empty map still gives a non-null
     * LocalStorageMap.
     */
    override fun toOriginal(): LocalStorageMap? = LocalStorageMap(
        map = map
    )

    public companion object : DataClassCloneCreator<LocalStorageMap?> {
        override fun fromOriginal(original: LocalStorageMap?): VersionedSerializationGeneratedLocalStorageMapNullable? = if (original == null) null else VersionedSerializationGeneratedLocalStorageMapNullable(
            map = original.map
        )
    }
}
