/*
 * Sealed marker joining sync state models to DataModelMarker; only same-package types may
 * implement it.
 */
package com.evrinor.memento.common.usecase.user

import com.evrinor.utils.versioning.DataModelMarker

sealed interface MementoUserSyncStateDataModelMarker : DataModelMarker
