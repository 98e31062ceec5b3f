/*
 * Turns a value typed by the chain marker into a ServerIdentityChainWithPermissions.
 */
package com.evrinor.common.model.crypto

object ServerIdentityChainWithPermissionUpgrade {
    fun upgrade(data: ServerIdentityChainWithPermissionsDataModelMarker): ServerIdentityChainWithPermissions {
        // This when has no else, so it must cover every marker subtype; a matching input is
        // returned unchanged.
        return when (data) {
            is ServerIdentityChainWithPermissions -> {
                data
            }
        }
    }
}
