package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissionUpgrade
import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissionsDataModelMarker
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.NullableVersionedSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Nullable versioned serializer for [ServerIdentityChainWithPermissionsDataModelMarker]. Deserialized data is
 * upgraded to [ServerIdentityChainWithPermissions] through [ServerIdentityChainWithPermissionUpgrade].
 */
object ServerIdentityChainWithPermissionsDataModelMarkerNullableSerializer :
    NullableVersionedSerializer<ServerIdentityChainWithPermissionsDataModelMarker,
        ServerIdentityChainWithPermissions>(
        dataClassName = "ServerIdentityChainWithPermissionsDataModelMarker",
        dataClassSerializer = VersionedSerializationGeneratedServerIdentityChainWithPermissionsNullable.serializer().nullable
            as KSerializer<DataClassClone<ServerIdentityChainWithPermissions?>?>,
        currentDataClassVersion = 0u,
        migrations = emptyMap(),
        mapToSelf =
            VersionedSerializationGeneratedServerIdentityChainWithPermissionsNullable.Companion::fromOriginal
    ) {
    /**
     * This serializer shares its upgrade with the non-nullable serializer, so a change to
     * ServerIdentityChainWithPermissionUpgrade affects both. The parameter is non-null, so null
     * values never reach this method. With version 0 and no migrations, only one version
     * is declared here.
     */
    override fun upgrade(data: ServerIdentityChainWithPermissionsDataModelMarker): ServerIdentityChainWithPermissions {
        return ServerIdentityChainWithPermissionUpgrade.upgrade(data)
    }
}
