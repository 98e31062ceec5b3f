/*
 * Sealed marker type that DeviceIdentityChain implements, extending DataModelMarker.
 */
package com.evrinor.common.model.crypto

import com.evrinor.utils.versioning.DataModelMarker

sealed interface DeviceIdentityChainDataModelMarker: DataModelMarker
