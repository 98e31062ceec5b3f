package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissionUpgrade
import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissionsDataModelMarker
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.VersionedSerializer
import kotlinx.serialization.KSerializer

/**
 * Versioned serializer for [ServerIdentityChainWithPermissionsDataModelMarker]. Deserialized data is
 * upgraded to [ServerIdentityChainWithPermissions] through [ServerIdentityChainWithPermissionUpgrade].
 */
public object ServerIdentityChainWithPermissionsDataModelMarkerSerializer :
    VersionedSerializer<ServerIdentityChainWithPermissionsDataModelMarker,
        ServerIdentityChainWithPermissions>(
        dataClassName = "ServerIdentityChainWithPermissionsDataModelMarker",
        dataClassSerializer = VersionedSerializationGeneratedServerIdentityChainWithPermissions.serializer()
            as KSerializer<DataClassClone<ServerIdentityChainWithPermissions>>,
        currentDataClassVersion = 0u,
        migrations = emptyMap(),
        mapToSelf = VersionedSerializationGeneratedServerIdentityChainWithPermissions.Companion::fromOriginal
    ) {
    /**
     * This delegates to the same upgrade as the nullable serializer, so both paths yield the same
     * ServerIdentityChainWithPermissions. The dataClassName, version 0 and empty
     * migrations match the nullable serializer, and should be kept in step with it.
     */
    override fun upgrade(data: ServerIdentityChainWithPermissionsDataModelMarker): ServerIdentityChainWithPermissions {
        return ServerIdentityChainWithPermissionUpgrade.upgrade(data)
    }
}
