package com.evrinor.payments.model

import com.evrinor.utils.versioning.DataModelMarker

/**
 * Sealed so the upgrader's when must cover every product version.
 */
sealed interface EvriNorProductDataModelMarker : DataModelMarker
