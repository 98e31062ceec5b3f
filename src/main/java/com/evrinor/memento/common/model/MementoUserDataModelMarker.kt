/*
 * Sealed root over user data versions, matched exhaustively by MementoUserUpgrader.
 */
package com.evrinor.memento.common.model

import com.evrinor.utils.versioning.DataModelMarker

sealed interface MementoUserDataModelMarker : DataModelMarker
