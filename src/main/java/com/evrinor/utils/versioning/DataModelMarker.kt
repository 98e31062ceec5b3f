package com.evrinor.utils.versioning

/**
 * Marks the root of a versioned data family: every stored version of a data class implements the
 * family's marker, and a VersionedSerializer upgrades any of them to the current version.
 */
interface DataModelMarker
