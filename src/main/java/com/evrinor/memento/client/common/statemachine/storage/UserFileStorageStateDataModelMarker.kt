/*
 * Sealed marker extending DataModelMarker, so every implementation must sit in this package and
 * module.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.utils.versioning.DataModelMarker

sealed interface UserFileStorageStateDataModelMarker : DataModelMarker
