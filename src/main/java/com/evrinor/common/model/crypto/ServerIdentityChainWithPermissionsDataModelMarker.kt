/*
 * Sealed marker extending DataModelMarker; implementers must live in this package and module.
 */
package com.evrinor.common.model.crypto

import com.evrinor.utils.versioning.DataModelMarker

sealed interface ServerIdentityChainWithPermissionsDataModelMarker : DataModelMarker
