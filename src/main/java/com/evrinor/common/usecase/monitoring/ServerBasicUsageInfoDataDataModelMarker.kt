/*
 * Sealed, so only types in this module and package can implement it.
 */
package com.evrinor.common.usecase.monitoring

import com.evrinor.utils.versioning.DataModelMarker

sealed interface ServerBasicUsageInfoDataDataModelMarker : DataModelMarker
