/*
 * Stored local storages in one map, serialized by a generated versioned serializer instead of the
 * default plugin one.
 */
package com.evrinor.memento.common.components

import com.evrinor.generated.serialization.versioned.memento_common.LocalStorageMapDataModelMarkerSerializer
import com.evrinor.utils.versioning.DataModelMarker
import kotlinx.serialization.Serializable

/**
 * The stored local storages, keyed by storage controller id.
 */
@Serializable(with = LocalStorageMapDataModelMarkerSerializer::class)
data class LocalStorageMap(
    val map: Map<String, LocalStorageControllerPersistableData> = emptyMap(),
) : LocalStorageMapDataModelMarker

/**
 * Sealed: implementations must sit in this package and module.
 */
sealed interface LocalStorageMapDataModelMarker : DataModelMarker
