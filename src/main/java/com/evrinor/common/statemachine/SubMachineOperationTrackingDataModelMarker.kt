package com.evrinor.common.statemachine

import com.evrinor.utils.versioning.DataModelMarker

/**
 * Every stored version of [SubMachineOperationTracking] implements this marker.
 */
sealed interface SubMachineOperationTrackingDataModelMarker : DataModelMarker
