/*
 * Ties RemoteStorageProviderMap to the versioning system through DataModelMarker; being sealed, it
 * can be implemented only in this module and package.
 */
package com.evrinor.memento.common.components

import com.evrinor.utils.versioning.DataModelMarker

sealed interface RemoteStorageProviderMapDataModelMarker : DataModelMarker
