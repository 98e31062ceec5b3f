/*
 * Sealed, so its implementations must live in this module and package.
 */
package com.evrinor.memento.common.components

import com.evrinor.utils.versioning.DataModelMarker

sealed interface CustomNameMapDataModelMarker : DataModelMarker
