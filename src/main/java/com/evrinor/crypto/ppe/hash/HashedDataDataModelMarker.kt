package com.evrinor.crypto.ppe.hash

import com.evrinor.utils.versioning.DataModelMarker

/**
 * Marker interface for serializable and deserializable hashed data
 */
sealed interface HashedDataDataModelMarker : DataModelMarker
